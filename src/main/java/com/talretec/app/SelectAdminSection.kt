/*
 * Forwards the chosen AdminSection unchanged to the view model's selectAdminSection.
 */
package com.talretec.app

private class SelectAdminSection(private val viewModel: AppViewModel) : (AdminSection) -> Unit {
    override fun invoke(section: AdminSection) = viewModel.selectAdminSection(section)
}
