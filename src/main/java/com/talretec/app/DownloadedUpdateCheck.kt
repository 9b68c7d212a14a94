package com.talretec.app

import androidx.compose.runtime.State

// Requests installation of an already downloaded update, if there is one.
internal suspend fun MainActivity.checkDownloadedUpdate(uiState: State<AppUiState>) {
    // Reads the state once, so a path set after this call is not seen until the next check.
    val pendingPath = uiState.value.downloadedUpdatePath
    if (pendingPath != null) {
        requestUpdateInstall(pendingPath)
    }
}
