/*
 * Describes one app release: numeric and display versions, changelog, a force-update flag,
 * download URL, file size, a sha256 string and a nullable publish time.
 */
package com.talretec.app.data.model

data class AppRelease(
    val id: Long,
    val versionCode: Long,
    val versionName: String,
    val changelog: String,
    val forceUpdate: Boolean,
    val downloadUrl: String,
    val fileSize: Long,
    val sha256: String,
    val publishedAt: String?
)
