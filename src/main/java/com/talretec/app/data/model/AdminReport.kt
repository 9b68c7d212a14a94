/*
 * Holds one report against an item: the item's id, title and status, the reporting user's summary,
 * the reason, and a nullable creation time.
 */
package com.talretec.app.data.model

data class AdminReport(
    val id: Long,
    val itemId: Long,
    val itemTitle: String,
    val itemStatus: String,
    val reporter: UserSummary,
    val reason: String,
    val createdAt: String?
)
