/*
 * Shows a release as an alert dialog with its size, changelog, download progress and any error.
 * The caller owns all of this state and gets the user's choices back through onDownload and
 * onDismiss. The dialog can't be dismissed while a download runs or when the release is forced.
 * Once an error is set, the confirm button's label turns into a retry.
 */
package com.talretec.app.ui.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talretec.app.data.model.AppRelease

/** Offers a newer release; a forced update can't be dismissed. */
@Composable
fun AppUpdateDialog(
    release: AppRelease,
    downloading: Boolean,
    progress: Int,
    error: String?,
    onDownload: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside or pressing back does nothing during a forced update or a download, so the
    // dialog stays open until the caller changes its state.
    AlertDialog(
        onDismissRequest = { if (!release.forceUpdate && !downloading) onDismiss() },
        title = { Text("发现新版本 ${release.versionName}") },
        text = {
            Column {
                // fileSize is taken as bytes and divided by 1024 twice. For example, 3,670,016
                // bytes gives 3.5, shown with one decimal.
                Text("大小：%.1f MB".format(release.fileSize / 1024.0 / 1024.0))
                if (release.forceUpdate) Text("此版本为必须更新", color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(8.dp))
                Text(release.changelog.ifBlank { "修复问题，提升体验" })
                if (downloading) {
                    Spacer(Modifier.height(12.dp))
                    // progress is a 0 to 100 percentage, and dividing by 100f maps it to the 0..1
                    // fraction the indicator expects. For example, 45 becomes 0.45.
                    LinearProgressIndicator(progress = { progress / 100f }, modifier = Modifier.fillMaxWidth())
                    Text("下载中 $progress%")
                }
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = onDownload, enabled = !downloading) { Text(if (error != null) "重新下载" else "立即更新") }
        },
        dismissButton = if (release.forceUpdate) null else {
            { TextButton(onClick = onDismiss, enabled = !downloading) { Text("稍后") } }
        },
    )
}
