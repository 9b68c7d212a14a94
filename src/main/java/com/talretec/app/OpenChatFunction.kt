/*
 * Adapts viewModel.openChat to a function taking a ChatRoom, so callers can pass it as a plain
 * callback.
 */
package com.talretec.app

import com.talretec.app.data.model.ChatRoom

// Function: open chat.
internal class OpenChatFunction(
    private val viewModel: AppViewModel,
) : (ChatRoom) -> Unit {
    override fun invoke(room: ChatRoom) {
        viewModel.openChat(room)
    }
}
