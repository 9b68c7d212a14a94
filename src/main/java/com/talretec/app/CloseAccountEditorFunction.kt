/*
 * Exposes viewModel.closeAccountEditor as a no-argument function value that forwards each call.
 */
package com.talretec.app

internal class CloseAccountEditorFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeAccountEditor()
    }
}
