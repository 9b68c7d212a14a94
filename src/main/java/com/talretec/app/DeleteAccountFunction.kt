/*
 * Adapts viewModel.deleteAccount to a one-String function, passing the given current password
 * straight through.
 */
package com.talretec.app

internal class DeleteAccountFunction(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    override fun invoke(currentPassword: String) {
        viewModel.deleteAccount(currentPassword)
    }
}
