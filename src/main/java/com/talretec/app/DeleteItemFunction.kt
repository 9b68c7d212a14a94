/*
 * Adapts viewModel.deleteItem to a function taking an Item, forwarding that item unchanged.
 */
package com.talretec.app

import com.talretec.app.data.model.Item

internal class DeleteItemFunction(
    private val viewModel: AppViewModel,
) : (Item) -> Unit {
    override fun invoke(item: Item) {
        viewModel.deleteItem(item)
    }
}
