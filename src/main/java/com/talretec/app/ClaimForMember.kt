/*
 * Callback that passes the given ChatMember straight to the view model's claimForMember.
 */
package com.talretec.app

import com.talretec.app.data.model.ChatMember

private class ClaimForMember(private val viewModel: AppViewModel) : (ChatMember) -> Unit {
    override fun invoke(member: ChatMember) = viewModel.claimForMember(member)
}
