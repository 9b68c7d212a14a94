/*
 * Holds one chat room's data; only id, type, owner and unreadCount are non-null, and every other
 * field may be null.
 */
package com.talretec.app.data.model

data class ChatRoom(
    val id: Long,
    val type: String,
    val itemId: Long?,
    val itemTitle: String?,
    val itemStatus: String?,
    val owner: UserSummary,
    val recipient: UserSummary?,
    val claimedBy: UserSummary?,
    val myRole: String?,
    val myStatus: String?,
    val lastMessage: String?,
    val lastMessageType: String?,
    val lastMessageAt: String?,
    val unreadCount: Long,
    val createdAt: String?,
    val lastActivityAt: String?
)
