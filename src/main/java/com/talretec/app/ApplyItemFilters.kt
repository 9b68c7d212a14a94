/*
 * Turns applyItemFilters into an (ItemFilters) -> Unit callback; the filters pass through
 * unchanged.
 */
package com.talretec.app

import com.talretec.app.data.model.ItemFilters

private class ApplyItemFilters(private val viewModel: AppViewModel) : (ItemFilters) -> Unit {
    override fun invoke(filters: ItemFilters) = viewModel.applyItemFilters(filters)
}
