/*
 * Zero-argument callback that forwards each invocation to loadMoreAdmin on the view model.
 */
package com.talretec.app

private class LoadMoreAdmin(private val viewModel: AppViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMoreAdmin()
}
