/*
 * Adapts viewModel.restoreItem to a function taking an Item, forwarding that item unchanged.
 */
package com.talretec.app

import com.talretec.app.data.model.Item

internal class RestoreItemFunction(
    private val viewModel: AppViewModel,
) : (Item) -> Unit {
    override fun invoke(item: Item) {
        viewModel.restoreItem(item)
    }
}
