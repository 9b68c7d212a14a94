/*
 * Forwards each argument-free call to viewModel.closeLegalDocument, so it can serve as a callback.
 */
package com.talretec.app

internal class CloseLegalDocumentFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.closeLegalDocument()
    }
}
