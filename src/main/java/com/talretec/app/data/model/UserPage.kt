/*
 * Holds one page of user summaries, its page index, total pages and last-page flag.
 */
package com.talretec.app.data.model

data class UserPage(
    val content: List<UserSummary>,
    val page: Int,
    val totalPages: Int,
    val last: Boolean,
)
