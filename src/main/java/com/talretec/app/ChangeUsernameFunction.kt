/*
 * Adapts viewModel.changeUsername to a two-String function taking the new username first, then the
 * current password.
 */
package com.talretec.app

internal class ChangeUsernameFunction(
    private val viewModel: AppViewModel,
) : (String, String) -> Unit {
    override fun invoke(newUsername: String, currentPassword: String) {
        viewModel.changeUsername(
            newUsername,
            currentPassword,
        )
    }
}
