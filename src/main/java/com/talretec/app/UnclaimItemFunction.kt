/*
 * Adapts viewModel.unclaimItem to a function taking an Item, forwarding that item unchanged.
 */
package com.talretec.app

import com.talretec.app.data.model.Item

internal class UnclaimItemFunction(
    private val viewModel: AppViewModel,
) : (Item) -> Unit {
    override fun invoke(item: Item) {
        viewModel.unclaimItem(item)
    }
}
