/*
 * Two fixed constants, TERMS then PRIVACY, with ordinals in that order.
 */
package com.talretec.app

enum class LegalDocument {
    TERMS,
    PRIVACY
}
