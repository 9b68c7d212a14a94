/*
 * Draws the chat message at a given list index as a bubble, together with the current user.
 */
package com.talretec.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talretec.app.data.model.ChatMessage
import com.talretec.app.data.model.UserSummary

private class ChatScreenItemContent(
    private val items: List<ChatMessage>,
    private val currentUser: UserSummary
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // The index must lie within items; otherwise the list lookup throws.
        val message = items[index]
        MessageBubble(message, currentUser)
    }
}
