/*
 * Holds a list of chat messages together with a separate totalElements count.
 */
package com.talretec.app.data.model

data class ChatMessagePage(
    val content: List<ChatMessage>,
    val totalElements: Long
)
