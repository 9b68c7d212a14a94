/*
 * Callback that hands the chosen Item to the view model's adminRestoreItem.
 */
package com.talretec.app

import com.talretec.app.data.model.Item

private class AdminRestoreItem(private val viewModel: AppViewModel) : (Item) -> Unit {
    override fun invoke(item: Item) = viewModel.adminRestoreItem(item)
}
