/*
 * Click action that stores its fixed index into the shared selected-image state when invoked.
 */
package com.talretec.app.ui.home

import androidx.compose.runtime.MutableIntState

internal class ItemDetailScreenSelectImageAction(
    private val selectedImage: MutableIntState,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        selectedImage.intValue = index
    }
}
