/*
 * Adapts viewModel.offShelfItem to a function taking an Item, so callers can pass it as a plain
 * callback.
 */
package com.talretec.app

import com.talretec.app.data.model.Item

// Function: unpublish item.
internal class OffShelfItemFunction(
    private val viewModel: AppViewModel,
) : (Item) -> Unit {
    override fun invoke(item: Item) {
        viewModel.offShelfItem(item)
    }
}
