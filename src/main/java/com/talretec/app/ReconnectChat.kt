/*
 * No-argument function object that delegates every call to the view model's reconnectChat.
 */
package com.talretec.app

private class ReconnectChat(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.reconnectChat()
}
