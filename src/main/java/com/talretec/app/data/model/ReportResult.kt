/*
 * Holds an item's identifier, its report count and a status string.
 */
package com.talretec.app.data.model

data class ReportResult(
    val itemId: Long,
    val reportCount: Long,
    val status: String,
)
