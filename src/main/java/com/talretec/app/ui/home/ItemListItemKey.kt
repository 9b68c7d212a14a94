/*
 * Maps a list index to key applied to that index's item.
 */
package com.talretec.app.ui.home

class ItemListItemKey(
    private val items: List<Any>,
    private val key: (Any) -> Any
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
