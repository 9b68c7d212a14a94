/*
 * Five fixed constants, OVERVIEW through RELEASES, with ordinals in that order.
 */
package com.talretec.app

enum class AdminSection {
    OVERVIEW,
    USERS,
    ITEMS,
    REPORTS,
    RELEASES
}
