/*
 * Binds one item to the click callback, so invoking it passes that item.
 */
package com.talretec.app.ui.home

import com.talretec.app.data.model.Item

internal class ItemListItemClickAction(
    private val onItemClick: (Item) -> Unit,
    private val item: Item
) : () -> Unit {
    override fun invoke() {
        onItemClick(item)
    }
}
