/*
 * Maps a list index to contentType of the item at that index.
 */
package com.talretec.app.ui.home

class ItemDetailScreenItemContentType(
    private val items: List<Any>,
    private val contentType: (Any) -> Any?
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
