/*
 * Maps a list index to a content type; every index yields null.
 */
package com.talretec.app.ui.publish

class ItemContentTypeFunction(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
