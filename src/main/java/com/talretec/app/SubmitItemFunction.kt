/*
 * Adapts viewModel.submitItem to a two-argument function, passing the item form data and the list
 * of image Uris through as given.
 */
package com.talretec.app

import android.net.Uri

import com.talretec.app.data.model.ItemFormData

internal class SubmitItemFunction(
    private val viewModel: AppViewModel,
) : (ItemFormData, List<Uri>) -> Unit {
    override fun invoke(form: ItemFormData, images: List<Uri>) {
        viewModel.submitItem(
            form,
            images,
        )
    }
}
