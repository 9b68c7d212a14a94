/*
 * Forwards a UserSummary and role string, unvalidated here, to the view model's adminSetUserRole.
 */
package com.talretec.app

import com.talretec.app.data.model.UserSummary

private class AdminSetUserRole(private val viewModel: AppViewModel) : (UserSummary, String) -> Unit {
    override fun invoke(user: UserSummary, role: String) = viewModel.adminSetUserRole(user, role)
}
