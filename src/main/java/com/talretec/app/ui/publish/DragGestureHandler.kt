/*
 * Connects a long-press drag gesture on one image to its start, move, end and cancel handlers.
 * Each gesture run creates one FloatRef that the start and move handlers share. It holds the
 * horizontal distance dragged since the last reset: start zeroes it, and move adds to it and uses
 * it to reorder editableImages. End and cancel both clear the dragged key.
 */
package com.talretec.app.ui.publish

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.jvm.internal.Ref

internal class DragGestureHandler(
    private val editableImage: EditableImage,
    private val draggedImageKeyState: MutableState<String?>,
    private val reorderThreshold: Float,
    private val editableImages: SnapshotStateList<EditableImage>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val draggedX = Ref.FloatRef()
        detectDragGesturesAfterLongPress(
            onDragStart = DragStartHandler(editableImage, draggedX, draggedImageKeyState),
            onDragEnd = DragEndHandler(draggedImageKeyState),
            onDragCancel = DragCancelHandler(draggedImageKeyState),
            onDrag = DragMoveHandler(draggedX, reorderThreshold, editableImages, editableImage),
        )
    }
}
