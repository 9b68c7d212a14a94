/*
 * Holds one chat message; sender and createdAt may be null.
 */
package com.talretec.app.data.model

data class ChatMessage(
    val id: Long,
    val roomId: Long,
    val type: String,
    val sender: UserSummary?,
    val content: String,
    val createdAt: String?
)
