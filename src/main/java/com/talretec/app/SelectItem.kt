/*
 * Hands the given Item straight to the view model's selectItem on each call.
 */
package com.talretec.app

import com.talretec.app.data.model.Item

private class SelectItem(private val viewModel: AppViewModel) : (Item) -> Unit {
    override fun invoke(item: Item) = viewModel.selectItem(item)
}
