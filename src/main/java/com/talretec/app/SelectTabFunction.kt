/*
 * Adapts viewModel.selectTab to a function taking a MainTab, forwarding each call.
 */
package com.talretec.app

internal class SelectTabFunction(
    private val viewModel: AppViewModel,
) : (MainTab) -> Unit {
    override fun invoke(tab: MainTab) {
        viewModel.selectTab(tab)
    }
}
