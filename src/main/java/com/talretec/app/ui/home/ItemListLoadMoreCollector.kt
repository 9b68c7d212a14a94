/*
 * Calls onLoadMore for a true emission only if the flags fixed at construction show more data, a
 * login and no load already running.
 */
package com.talretec.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

internal class ItemListLoadMoreCollector(
    private val hasMore: Boolean,
    private val loggedIn: Boolean,
    private val loadingMore: Boolean,
    private val onLoadMore: () -> Unit
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value && hasMore && loggedIn && !loadingMore) onLoadMore()
    }
}
