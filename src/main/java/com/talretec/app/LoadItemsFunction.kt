/*
 * Wraps viewModel.loadItems as a no-argument function value that forwards each call.
 */
package com.talretec.app

// Function: load items.
internal class LoadItemsFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadItems()
    }
}
