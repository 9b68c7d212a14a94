/*
 * Wraps one page of admin reports with its page number, total page count and a last-page flag.
 */
package com.talretec.app.data.model

data class AdminReportPage(
    val content: List<AdminReport>,
    val page: Int,
    val totalPages: Int,
    val last: Boolean
)
