/*
 * Clears the dragged image key by passing null when the drag ends normally.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.MutableState

internal class DragEndHandler(
    private val draggedImageKeyState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setDraggedImageKey(draggedImageKeyState, null)
    }
}
