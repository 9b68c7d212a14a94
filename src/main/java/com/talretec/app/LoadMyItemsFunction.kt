package com.talretec.app

// Function: load the user's own items.
internal class LoadMyItemsFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    /**
     * Delegates to loadMyItems, so each call triggers another load request.
     */
    override fun invoke() {
        viewModel.loadMyItems()
    }
}
