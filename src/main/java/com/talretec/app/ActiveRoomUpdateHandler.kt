/*
 * Wraps AppViewModel as a (ChatRoom) -> Unit callback that passes each received room to
 * handleChatRoomUpdate.
 */
package com.talretec.app

import com.talretec.app.data.model.ChatRoom

internal class ActiveRoomUpdateHandler(
    private val viewModel: AppViewModel
) : (ChatRoom) -> Unit {
    override fun invoke(room: ChatRoom) {
        viewModel.handleChatRoomUpdate(room)
    }
}
