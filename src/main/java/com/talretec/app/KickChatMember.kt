/*
 * Hands the given ChatMember, unchanged, to the view model's kickChatMember on each call.
 */
package com.talretec.app

import com.talretec.app.data.model.ChatMember

private class KickChatMember(private val viewModel: AppViewModel) : (ChatMember) -> Unit {
    override fun invoke(member: ChatMember) = viewModel.kickChatMember(member)
}
