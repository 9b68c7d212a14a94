/*
 * Moves the image at index one slot later; index must not be the last one.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MoveDownAction(
    private val editableImages: SnapshotStateList<EditableImage>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // After removeAt the list is one shorter, so index + 1 is valid only when index is at most
        // size minus 2.
        editableImages.add(index + 1, editableImages.removeAt(index))
    }
}
