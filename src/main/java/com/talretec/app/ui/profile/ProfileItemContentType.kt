/*
 * Maps a list index to a content type by passing items[index] to the given function.
 */
package com.talretec.app.ui.profile

import com.talretec.app.data.model.Item

internal class ProfileItemContentType(private val contentType: (Item) -> Any?, private val items: List<Item>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
