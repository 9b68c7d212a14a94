/*
 * Wraps viewModel.navigateBack as a no-argument function value that forwards each call.
 */
package com.talretec.app

internal class NavigateBackFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.navigateBack()
    }
}
