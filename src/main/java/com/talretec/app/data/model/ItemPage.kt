/*
 * One page of items plus paging metadata: page, size, totals, first/last flags.
 */
package com.talretec.app.data.model

data class ItemPage(
    val content: List<Item>,
    val page: Int,
    val size: Int,
    val totalElements: Long,
    val totalPages: Int,
    val first: Boolean,
    val last: Boolean
)
