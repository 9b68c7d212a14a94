/*
 * Maps a list index to a content type by applying contentType to the item at that index.
 */
package com.talretec.app.ui.chat

private class ChatRoomListContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
