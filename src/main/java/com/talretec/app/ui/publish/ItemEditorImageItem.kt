/*
 * Draws one tile of an image editor strip through a callable object. The object holds the
 * displayed list, the shared dragged-key state, the reorder threshold, the mutable image list and
 * a submitting flag, and invoke(scope, index) draws the tile for the image at that index. The tile
 * shows a thumbnail chosen by image kind, with a drag handle and a remove button on top and
 * move-up, position and move-down controls below. Pointer input, removal and both moves are handed
 * to dragPointerHandler, removeAction, moveUpAction and moveDownAction along with editableImages,
 * while the thumbnail itself is read from items. While submitting is true, the remove and move
 * buttons are disabled.
 */
package com.talretec.app.ui.publish

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

import com.talretec.app.ui.common.LocalUriImage
import com.talretec.app.ui.common.RemoteImage

// One tile of the reorderable image strip: thumbnail with drag handle and remove button, plus move controls.
private class ItemEditorImageItem(
    private val items: List<EditableImage>,
    private val draggedImageKey: MutableState<String?>,
    private val reorderThreshold: Float,
    private val editableImages: SnapshotStateList<EditableImage>,
    private val submitting: Boolean
) {
    /**
     * index must be valid for items, since the image is read from items[index]; every label and
     * description on the tile uses index + 1.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val image = items[index]
        Column(
            modifier = Modifier.graphicsLayer {
                // Scale is 1.04 only when draggedImageKey holds this tile's key, and 1 otherwise.
                // Because the state is read inside the graphicsLayer block, a change of dragged
                // key updates the layer's scale.
                val scale = draggedImageKey.value.takeIf { it == image.key }?.let { 1.04f } ?: 1f
                scaleX = scale
                scaleY = scale
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A fixed 104 dp square clipped to 6 dp corners, so the thumbnail and both overlays
            // share the rounded outline. pointerInput is keyed on image.key, so its gesture block
            // restarts only when that key changes and keeps the handler it was started with.
            Box(
                modifier = Modifier
                    .size(104.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .pointerInput(
                        image.key,
                        dragPointerHandler(
                            image,
                            draggedImageKey,
                            reorderThreshold,
                            editableImages,
                        ),
                    )
            ) {
                // Existing images load from their thumbnailUrl and Local images from their uri,
                // each filling the square.
                when (image) {
                    is EditableImage.Existing -> RemoteImage(
                        url = image.image.thumbnailUrl,
                        contentDescription = "物品图片 ${index + 1}",
                        modifier = Modifier.fillMaxSize()
                    )
                    is EditableImage.Local -> LocalUriImage(
                        uri = image.uri,
                        contentDescription = "待上传图片 ${index + 1}",
                        modifier = Modifier.fillMaxSize()
                    )
                }
                // The handle icon is only a visual cue in the bottom-left corner; gesture
                // detection covers the whole Box.
                Icon(
                    imageVector = Icons.Outlined.DragHandle,
                    contentDescription = "长按拖动排序",
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(topEnd = 6.dp))
                        .padding(4.dp),
                    tint = Color.White,
                )
                // The close button sits in the top-right corner and is disabled while submitting.
                IconButton(
                    onClick = removeAction(editableImages, image),
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(32.dp)
                        .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(bottomStart = 6.dp)),
                    enabled = !submitting
                ) {
                    Icon(Icons.Outlined.Close, contentDescription = "删除图片", tint = Color.White)
                }
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The up button is disabled for the tile at index 0.
                IconButton(onClick = moveUpAction(editableImages, index), modifier = Modifier.size(30.dp), enabled = index > 0 && !submitting) {
                    Icon(Icons.Outlined.KeyboardArrowUp, contentDescription = "左移图片")
                }
                // Shows the 1-based position, so the tile at index 0 reads "1".
                Text((index + 1).toString(), style = MaterialTheme.typography.labelMedium)
                // The down button is enabled only while index < editableImages.lastIndex. With
                // three images lastIndex is 2, so the tile at index 2 has it disabled and the tile
                // at index 1 has it enabled.
                IconButton(
                    onClick = moveDownAction(editableImages, index),
                    modifier = Modifier.size(30.dp),
                    enabled = index < editableImages.lastIndex && !submitting
                ) {
                    Icon(Icons.Outlined.KeyboardArrowDown, contentDescription = "右移图片")
                }
            }
        }
    }
}
