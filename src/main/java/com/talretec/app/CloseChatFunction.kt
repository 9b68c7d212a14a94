/*
 * Forwards each argument-free call to viewModel.closeChat, so it can serve as a callback.
 */
package com.talretec.app

// Function: close chat.
internal class CloseChatFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeChat()
    }
}
