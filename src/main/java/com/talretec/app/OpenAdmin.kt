/*
 * Each call of this no-argument callback runs openAdmin on the view model.
 */
package com.talretec.app

private class OpenAdmin(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.openAdmin()
}
