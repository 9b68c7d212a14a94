/*
 * Maps a list index to the Long key the given function returns for that item.
 */
package com.talretec.app.ui.profile

import com.talretec.app.data.model.Item

internal class ProfileItemKey(private val key: (Item) -> Long, private val items: List<Item>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
