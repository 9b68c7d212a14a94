package com.talretec.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talretec.app.data.model.Item

class ItemListItemContent(
    private val items: List<Item>,
    private val onItemClick: (Item) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val item = this.items[index]
        // The click action is rebuilt only when the callback or the item instance changes, so a
        // new but equal Item still rebuilds it.
        val onClick = remember(onItemClick, item) { ItemListItemClickAction(onItemClick, item) }
        ItemCard(item = item, onClick = onClick)
    }
}
