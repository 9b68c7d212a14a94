/*
 * Wraps viewModel.cancelEditor as a no-argument function value that forwards each call.
 */
package com.talretec.app

// Function: cancel editor.
internal class CancelEditorFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelEditor()
    }
}
