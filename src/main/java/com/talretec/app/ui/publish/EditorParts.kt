/*
 * Helpers for the item editor. The drag handler and the remove and move actions all work on one
 * SnapshotStateList of EditableImage. The key of the image being dragged lives in one
 * MutableState, which the getter and setter read and write, so Compose sees each change to either
 * of them.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.talretec.app.data.model.ItemImage
import com.talretec.app.ui.common.absoluteUrl

/** A delivery method: value is stored and submitted, label is shown. */
data class DeliveryOption(val value: String, val label: String)

fun ItemImage.fullUrl(): String = absoluteUrl(url)

internal fun draggedImageKey(state: MutableState<String?>): String? = state.value

internal fun setDraggedImageKey(state: MutableState<String?>, key: String?) {
    state.value = key
}

/**
 * Returns a DragGestureHandler object rather than a lambda. The image, the shared drag key, the
 * threshold and the list are all captured when the handler is built.
 */
internal fun dragPointerHandler(
    image: EditableImage,
    draggedImageKey: MutableState<String?>,
    reorderThreshold: Float,
    editableImages: SnapshotStateList<EditableImage>,
): PointerInputEventHandler = DragGestureHandler(image, draggedImageKey, reorderThreshold, editableImages)

internal fun removeAction(editableImages: SnapshotStateList<EditableImage>, image: EditableImage): () -> Unit =
    RemoveImageAction(editableImages, image)

/**
 * The index is fixed when the callback is built, not read when it is clicked.
 */
internal fun moveUpAction(editableImages: SnapshotStateList<EditableImage>, index: Int): () -> Unit = MoveUpAction(editableImages, index)

internal fun moveDownAction(editableImages: SnapshotStateList<EditableImage>, index: Int): () -> Unit = MoveDownAction(editableImages, index)
