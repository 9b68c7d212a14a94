/*
 * Wraps viewModel.openContact as a no-argument function value that forwards each call.
 */
package com.talretec.app

internal class OpenContactFunction(
    private val viewModel: AppViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.openContact()
    }
}
