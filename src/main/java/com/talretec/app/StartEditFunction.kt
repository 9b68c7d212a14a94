package com.talretec.app

import com.talretec.app.data.model.Item

/**
 * Forwards the Item unchanged to startEdit on the view model.
 */
internal class StartEditFunction(
    private val viewModel: AppViewModel,
) : (Item) -> Unit {
    override fun invoke(p1: Item) {
        viewModel.startEdit(p1)
    }
}
