/*
 * Draws one profile list entry as a MyItemCard. Edit, off-shelf and restore go straight to the
 * given callbacks. Delete and cancel-claim only store the item in shared state holders, which the
 * caller reads.
 */
package com.talretec.app.ui.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.talretec.app.data.model.Item

internal class ProfileItemContent(
    private val items: List<Item>,
    private val itemActionId: Long?,
    private val onEditItem: (Item) -> Unit,
    private val onOffShelfItem: (Item) -> Unit,
    private val onRestoreItem: (Item) -> Unit,
    private val deleteTarget: MutableState<Item?>,
    private val unclaimTarget: MutableState<Item?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item is read by position, so an index outside items throws.
        val item = items[index]
        // Only a card whose id equals itemActionId shows as acting.
        MyItemCard(
            item = item,
            isActing = itemActionId == item.id,
            onEdit = { onEditItem(item) },
            onDelete = { deleteTarget.value = item },
            onOffShelf = { onOffShelfItem(item) },
            onRestore = { onRestoreItem(item) },
            onCancelClaim = { unclaimTarget.value = item },
        )
    }
}
