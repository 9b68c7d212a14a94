/*
 * Adds up horizontal drag distance and moves the shared image list entry one slot at a time.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import kotlin.jvm.internal.Ref
import kotlin.math.abs

internal class DragMoveHandler(
    private val draggedX: Ref.FloatRef,
    private val reorderThreshold: Float,
    private val editableImages: SnapshotStateList<EditableImage>,
    private val editableImage: EditableImage,
) : (PointerInputChange, Offset) -> Unit {
    override fun invoke(change: PointerInputChange, offset: Offset) {
        // Consuming the change stops other pointer handlers from also acting on this drag.
        change.consume()
        draggedX.element = draggedX.element + offset.x
        // Once the horizontal drag passes the threshold, shift the image one slot in the drag direction.
        if (abs(draggedX.element) >= reorderThreshold) {
            // The image is found by key on every call because earlier moves shift its index; -1
            // means it is no longer in the list.
            val currentIndex = editableImages.indexOfFirst { it.key == editableImage.key }
            // With threshold 40, a draggedX of 45 at index 2 of 5 targets 3; at index 4 the target
            // clamps to 4, so nothing moves.
            val targetIndex = (currentIndex + if (draggedX.element > 0) 1 else -1)
                .coerceIn(0, editableImages.lastIndex)
            if (currentIndex >= 0 && currentIndex != targetIndex) {
                editableImages.add(targetIndex, editableImages.removeAt(currentIndex))
            }
            // The reset happens even without a move, so a drag held at an edge needs another full
            // threshold.
            draggedX.element = 0f
        }
    }
}
