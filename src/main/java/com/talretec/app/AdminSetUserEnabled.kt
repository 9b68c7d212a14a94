/*
 * Passes a UserSummary and the enabled flag straight to adminSetUserEnabled, altering neither.
 */
package com.talretec.app

import com.talretec.app.data.model.UserSummary

private class AdminSetUserEnabled(private val viewModel: AppViewModel) : (UserSummary, Boolean) -> Unit {
    override fun invoke(user: UserSummary, enabled: Boolean) = viewModel.adminSetUserEnabled(user, enabled)
}
