/*
 * Callback taking an Item and a reason string, forwarded unchanged and in that order to
 * adminOffShelfItem.
 */
package com.talretec.app

import com.talretec.app.data.model.Item

private class AdminOffShelfItem(private val viewModel: AppViewModel) : (Item, String) -> Unit {
    override fun invoke(item: Item, reason: String) = viewModel.adminOffShelfItem(item, reason)
}
