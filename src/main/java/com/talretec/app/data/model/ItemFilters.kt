/*
 * Listing search criteria whose fields all default to empty strings rather than null.
 */
package com.talretec.app.data.model

data class ItemFilters(
    val keyword: String = "",
    val city: String = "",
    val district: String = "",
    val deliveryMethod: String = ""
)
