/*
 * Key function that returns null for any item it is given.
 */
package com.talretec.app.ui.home

object ItemDetailScreenItemsKeyDefault : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
