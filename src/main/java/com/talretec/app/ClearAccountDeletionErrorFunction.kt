/*
 * Exposes viewModel.clearAccountDeletionError as a no-argument function value that forwards each
 * call.
 */
package com.talretec.app

internal class ClearAccountDeletionErrorFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearAccountDeletionError()
    }
}
