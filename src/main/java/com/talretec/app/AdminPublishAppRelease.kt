package com.talretec.app

import android.net.Uri

private class AdminPublishAppRelease(private val viewModel: AppViewModel) : (Long, String, String, Boolean, Uri) -> Unit {
    /**
     * Block body discards any result; all five arguments keep their order.
     */
    override fun invoke(device: Long, version: String, notes: String, mandatory: Boolean, uri: Uri) {
        viewModel.adminPublishAppRelease(device, version, notes, mandatory, uri)
    }
}
