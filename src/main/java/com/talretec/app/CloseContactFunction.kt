/*
 * Forwards each argument-free call to viewModel.closeContact, so it can serve as a callback.
 */
package com.talretec.app

internal class CloseContactFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeContact()
    }
}
