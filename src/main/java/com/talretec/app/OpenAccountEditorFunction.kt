/*
 * Adapts viewModel.openAccountEditor to a function taking an AccountEditor, forwarding it
 * unchanged.
 */
package com.talretec.app

internal class OpenAccountEditorFunction(
    private val viewModel: AppViewModel,
) : (AccountEditor) -> Unit {
    override fun invoke(editor: AccountEditor) {
        viewModel.openAccountEditor(editor)
    }
}
