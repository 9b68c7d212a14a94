/*
 * On each emitted page number, clears the zoomed-page state to null, then passes the page to
 * onPageChanged.
 */
package com.talretec.app.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class FullScreenImageViewerPageCollector(
    private val zoomedPage: MutableState<Int?>,
    private val onPageChanged: (Int) -> Unit
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        zoomedPage.value = null
        onPageChanged(value)
    }
}
