/*
 * Draws one chat room row for a given list index, passing the current user along with the room.
 */
package com.talretec.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talretec.app.data.model.ChatRoom
import com.talretec.app.data.model.UserSummary

private class ChatRoomListItemContent(
    private val items: List<ChatRoom>,
    private val currentUser: UserSummary,
    private val onOpenRoom: (ChatRoom) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val room = items[index]
        // The click lambda captures this row's room, so each row opens its own room.
        ChatRoomRow(room, currentUser) { onOpenRoom(room) }
    }
}
