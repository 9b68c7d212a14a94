/*
 * Forwards the message string, as given, to the view model's sendChatMessage.
 */
package com.talretec.app

private class SendChatMessage(private val viewModel: AppViewModel) : (String) -> Unit {
    override fun invoke(message: String) = viewModel.sendChatMessage(message)
}
