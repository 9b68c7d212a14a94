/*
 * A key function that returns null for every item, whatever the item is.
 */
package com.talretec.app.ui.chat

private object ChatRoomListNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
