/*
 * Maps a list index to a key by applying the key function to the item there.
 */
package com.talretec.app.ui.chat

private class ChatScreenKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
