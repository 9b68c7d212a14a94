/*
 * Adapts viewModel.changePassword to a two-String function: the current password comes first, then
 * the new one.
 */
package com.talretec.app

internal class ChangePasswordFunction(
    private val viewModel: AppViewModel,
) : (String, String) -> Unit {
    override fun invoke(currentPassword: String, newPassword: String) {
        viewModel.changePassword(
            currentPassword,
            newPassword,
        )
    }
}
