/*
 * Removes every entry whose key matches editableImage, so all duplicates sharing that key go.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RemoveImageAction(
    private val editableImages: SnapshotStateList<EditableImage>,
    private val editableImage: EditableImage,
) : () -> Unit {
    override fun invoke() {
        editableImages.removeAll(IsSameImage(editableImage))
    }
}
