/*
 * Starts a drag by storing this image's key as the dragged key and zeroing the shared offset, so
 * distance left over from an earlier drag can't trigger a reorder.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import kotlin.jvm.internal.Ref

internal class DragStartHandler(
    private val editableImage: EditableImage,
    private val draggedX: Ref.FloatRef,
    private val draggedImageKeyState: MutableState<String?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        setDraggedImageKey(draggedImageKeyState, editableImage.key)
        draggedX.element = 0f
    }
}
