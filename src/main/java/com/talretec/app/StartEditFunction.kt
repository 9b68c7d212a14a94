/*
 * Adapts viewModel.startEdit to a function taking an Item, forwarding that item unchanged.
 */
package com.talretec.app

import com.talretec.app.data.model.Item

internal class StartEditFunction(
    private val viewModel: AppViewModel,
) : (Item) -> Unit {
    override fun invoke(item: Item) {
        viewModel.startEdit(item)
    }
}
