/*
 * Adapts viewModel.openLegalDocument to a function taking a LegalDocument, forwarding it
 * unchanged.
 */
package com.talretec.app

internal class OpenLegalDocumentFunction(
    private val viewModel: AppViewModel,
) : (LegalDocument) -> Unit {
    override fun invoke(document: LegalDocument) {
        viewModel.openLegalDocument(document)
    }
}
