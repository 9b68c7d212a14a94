/*
 * Styles one image's layer: while its key is the dragged key it draws at 0.72 alpha and 1.04
 * scale, otherwise fully opaque at normal size.
 */
package com.talretec.app.ui.publish

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DraggedItemGraphicsLayer(
    private val editableImage: EditableImage,
    private val draggedImageKeyState: MutableState<String?>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = if (draggedImageKey(draggedImageKeyState) == editableImage.key) 0.72f else 1f
        graphicsLayer.scaleX = if (draggedImageKey(draggedImageKeyState) == editableImage.key) 1.04f else 1f
        // Copying scaleX makes the image grow evenly on both axes.
        graphicsLayer.scaleY = graphicsLayer.scaleX
    }
}
