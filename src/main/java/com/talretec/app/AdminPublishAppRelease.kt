/*
 * Bundles the five release fields into one callback; versionCode, versionName, changelog,
 * forceUpdate and apk reach adminPublishAppRelease in the same order, unchecked here.
 */
package com.talretec.app

import android.net.Uri

private class AdminPublishAppRelease(private val viewModel: AppViewModel) : (Long, String, String, Boolean, Uri) -> Unit {
    override fun invoke(versionCode: Long, versionName: String, changelog: String, forceUpdate: Boolean, apk: Uri) {
        viewModel.adminPublishAppRelease(versionCode, versionName, changelog, forceUpdate, apk)
    }
}
