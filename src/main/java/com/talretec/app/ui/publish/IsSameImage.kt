/*
 * A predicate that matches images by key alone, ignoring every other field.
 */
package com.talretec.app.ui.publish

internal class IsSameImage(
    private val editableImage: EditableImage,
) : (EditableImage) -> Boolean {
    override fun invoke(image: EditableImage): Boolean = image.key == editableImage.key
}
