/*
 * Moves the image at index one slot earlier; index must be at least 1.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class MoveUpAction(
    private val editableImages: SnapshotStateList<EditableImage>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        editableImages.add(index - 1, editableImages.removeAt(index))
    }
}
