package com.talretec.app

/**
 * Forwards the single string argument unchanged to deleteAccount on the view model.
 */
internal class DeleteAccountFunction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(p1: String) {
        viewModel.deleteAccount(p1)
    }
}
