package com.talretec.app

// Function: clear operation status message.
internal class ClearOperationMessageFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    /**
     * Delegates to clearOperationMessage and adds no checks of its own.
     */
    override fun invoke() {
        viewModel.clearOperationMessage()
    }
}
