package com.talretec.app

import android.net.Uri

import com.talretec.app.data.model.ItemFormData

/**
 * Passes the form data and image Uri list to submitItem in that order.
 */
internal class SubmitItemFunction(
    private val viewModel: AppViewModel,
) : (ItemFormData, List<Uri>) -> Unit {
    override fun invoke(p1: ItemFormData, p2: List<Uri>) {
        viewModel.submitItem(
            p1,
            p2,
        )
    }
}
