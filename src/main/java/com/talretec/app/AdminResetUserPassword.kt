/*
 * Forwards a UserSummary and the new password string, as given, to adminResetUserPassword.
 */
package com.talretec.app

import com.talretec.app.data.model.UserSummary

private class AdminResetUserPassword(private val viewModel: AppViewModel) : (UserSummary, String) -> Unit {
    override fun invoke(user: UserSummary, password: String) = viewModel.adminResetUserPassword(user, password)
}
