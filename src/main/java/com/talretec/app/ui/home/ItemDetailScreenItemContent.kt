/*
 * Draws one thumbnail for an item's images in a lazy list. The thumbnail is highlighted and padded
 * when its position in the item's full image list equals the shared selected-image state. Clicking
 * it writes that position back through ItemDetailScreenSelectImageAction.
 */
package com.talretec.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemImage
import com.talretec.app.ui.common.RemoteImage

class ItemDetailScreenItemContent(
    private val items: List<ItemImage>,
    private val item: Item,
    private val selectedImage: MutableIntState
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val image = this.items[index]
        // This is the position within item.images, not within items. indexOf returns -1 when the
        // image is absent, and the label would then read 0.
        val imageIndex = item.images.indexOf(image)
        val background = if (imageIndex == selectedImage.intValue) {
            MaterialTheme.colorScheme.primaryContainer
        } else {
            Color.Transparent
        }
        // Keyed on the state object and the position, so the same action instance is reused across
        // recompositions until either one changes.
        val onClick = remember(selectedImage, imageIndex) { ItemDetailScreenSelectImageAction(selectedImage, imageIndex) }
        RemoteImage(
            url = image.thumbnailUrl,
            contentDescription = "${item.title} 图片 ${imageIndex + 1}",
            modifier = Modifier
                .size(64.dp)
                .background(background, RoundedCornerShape(6.dp))
                .padding(if (imageIndex == selectedImage.intValue) 3.dp else 0.dp)
                .clickable(onClick = onClick)
        )
    }
}
