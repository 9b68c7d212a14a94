/*
 * Two fixed constants, USERNAME then PASSWORD, with ordinals in that order.
 */
package com.talretec.app

enum class AccountEditor {
    USERNAME,
    PASSWORD
}
