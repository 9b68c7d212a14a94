/*
 * Clears the dragged image key by passing null when the drag is cancelled.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.MutableState

internal class DragCancelHandler(
    private val draggedImageKeyState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setDraggedImageKey(draggedImageKeyState, null)
    }
}
