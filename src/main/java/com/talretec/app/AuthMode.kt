/*
 * Two fixed constants, LOGIN then REGISTER, with ordinals in that order.
 */
package com.talretec.app

enum class AuthMode {
    LOGIN,
    REGISTER
}
