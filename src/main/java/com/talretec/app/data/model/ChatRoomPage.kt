/*
 * Holds a list of chat rooms plus page number, size, totals and first/last flags.
 */
package com.talretec.app.data.model

data class ChatRoomPage(
    val content: List<ChatRoom>,
    val page: Int,
    val size: Int,
    val totalElements: Long,
    val totalPages: Int,
    val first: Boolean,
    val last: Boolean
)
