/*
 * Hosts the Compose UI, wiring each screen callback to an activity-scoped AppViewModel and
 * watching its UI state for a downloaded update package. When a package path appears,
 * requestUpdateInstall checks whether the app may install packages. On Android O and later without
 * that right, it parks the path in pendingUpdatePath and opens the unknown-sources settings
 * screen; the result callback then resumes the install or reports denial. launchSystemInstaller
 * shares the file through a FileProvider URI, starts the system installer and reports the outcome
 * back to the view model.
 */
package com.talretec.app

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.core.content.FileProvider
import com.talretec.app.ui.theme.无价之宝Theme
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * Scoped to this activity, so UI state and any downloaded path survive configuration changes;
     * pendingUpdatePath does not, since it is a plain field.
     */
    private val viewModel by viewModels<AppViewModel>()
    /**
     * Set just before the settings screen opens and cleared in its callback, so it holds a path
     * only while that screen is pending.
     */
    private var pendingUpdatePath: String? = null
    /**
     * Registered as a property initializer, before the activity starts, which the Activity Result
     * API requires.
     */
    private val unknownSourcesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Read then cleared, so a later settings result cannot reuse a stale path.
            val filePath = pendingUpdatePath
            pendingUpdatePath = null
            // The result code is not consulted; the permission is checked again directly. The SDK
            // test short-circuits, so canRequestPackageInstalls, which exists only from API 26, is
            // never called below O.
            if (filePath != null &&
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls())
            ) {
                launchSystemInstaller(filePath)
            } else {
                // Reached both when the right is still missing and when the path is null, for
                // example after the activity was recreated while settings was open.
                viewModel.onInstallPermissionDenied()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            无价之宝Theme {
                val uiState by viewModel.uiState.collectAsState()
                // Hands a freshly downloaded update package to the installer
                LaunchedEffect(uiState.downloadedUpdatePath) {
                    val ready = uiState.downloadedUpdatePath
                    if (ready != null) {
                        requestUpdateInstall(ready)
                    }
                }
                // Each callback is a view-model method reference; only the update check is
                // wrapped, to pass true to checkForUpdate.
                TalreTecApp(
                    uiState = uiState,
                    onSelectTab = viewModel::selectTab,
                    onRefreshItems = viewModel::loadItems,
                    onLoadMoreItems = viewModel::loadMoreItems,
                    onApplyItemFilters = viewModel::applyItemFilters,
                    onSelectItem = viewModel::selectItem,
                    onCloseItem = viewModel::closeItem,
                    onSetAuthMode = viewModel::setAuthMode,
                    onRefreshCaptcha = viewModel::refreshCaptcha,
                    onSubmitAuth = viewModel::submitAuth,
                    onSystemBack = viewModel::navigateBack,
                    onOpenLegalDocument = viewModel::openLegalDocument,
                    onCloseLegalDocument = viewModel::closeLegalDocument,
                    onOpenContact = viewModel::openContact,
                    onCloseContact = viewModel::closeContact,
                    onOpenAccountEditor = viewModel::openAccountEditor,
                    onCloseAccountEditor = viewModel::closeAccountEditor,
                    onChangeUsername = viewModel::changeUsername,
                    onChangePassword = viewModel::changePassword,
                    onDeleteAccount = viewModel::deleteAccount,
                    onClearAccountDeletionError = viewModel::clearAccountDeletionError,
                    onSubmitItem = viewModel::submitItem,
                    onEditItem = viewModel::startEdit,
                    onCancelEditor = viewModel::cancelEditor,
                    onDeleteItem = viewModel::deleteItem,
                    onOffShelfItem = viewModel::offShelfItem,
                    onRestoreItem = viewModel::restoreItem,
                    onUnclaimItem = viewModel::unclaimItem,
                    onRefreshMyItems = viewModel::loadMyItems,
                    onClearOperationMessage = viewModel::clearOperationMessage,
                    onJoinItemChat = viewModel::joinItemChat,
                    onOpenChat = viewModel::openChat,
                    onCloseChat = viewModel::closeChat,
                    onReconnectChat = viewModel::reconnectChat,
                    onSendChatMessage = viewModel::sendChatMessage,
                    onKickChatMember = viewModel::kickChatMember,
                    onClaimForMember = viewModel::claimForMember,
                    onRefreshChatRooms = viewModel::loadChatRooms,
                    onLoadMoreChatRooms = viewModel::loadMoreChatRooms,
                    onLoadEarlierChatMessages = viewModel::loadEarlierChatMessages,
                    onReportItem = viewModel::reportItem,
                    onOpenAdmin = viewModel::openAdmin,
                    onCloseAdmin = viewModel::closeAdmin,
                    onSelectAdminSection = viewModel::selectAdminSection,
                    onLoadMoreAdmin = viewModel::loadMoreAdmin,
                    onAdminSetUserEnabled = viewModel::adminSetUserEnabled,
                    onAdminSetUserRole = viewModel::adminSetUserRole,
                    onAdminResetUserPassword = viewModel::adminResetUserPassword,
                    onAdminOffShelfItem = viewModel::adminOffShelfItem,
                    onAdminRestoreItem = viewModel::adminRestoreItem,
                    onAdminDeleteItem = viewModel::adminDeleteItem,
                    onAdminDismissReport = viewModel::adminDismissReport,
                    onAdminOffShelfReportedItem = viewModel::adminOffShelfReportedItem,
                    onCheckUpdate = { viewModel.checkForUpdate(true) },
                    onDismissUpdate = viewModel::dismissUpdateDialog,
                    onDownloadUpdate = viewModel::downloadUpdate,
                    onPublishRelease = viewModel::adminPublishAppRelease,
                    onLogout = viewModel::logout,
                )
            }
        }
    }

    internal fun requestUpdateInstall(path: String) {
        // For example, on API 30 without the right the user is sent to settings, while on API 25
        // the installer opens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !packageManager.canRequestPackageInstalls()) {
            pendingUpdatePath = path
            unknownSourcesLauncher.launch(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName")
                )
            )
        } else {
            launchSystemInstaller(path)
        }
    }

    private fun launchSystemInstaller(path: String) {
        // The path can go stale between download and install, so the file is checked first; a
        // directory also fails isFile.
        val updateFile = File(path)
        if (!updateFile.isFile) {
            viewModel.onUpdateInstallError("安装包不存在，请重新下载")
            return
        }
        val result = runCatching {
            // The authority must match a FileProvider declared by the app; otherwise getUriForFile
            // throws, and runCatching turns that into the error below.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", updateFile)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Lets the installer read the content URI, which it otherwise could not open.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(intent)
        }
        // Marks the update handled once the installer has started, not when installation finishes.
        if (result.isSuccess) {
            viewModel.markUpdateInstallHandled()
        }
        // Any failure, whether a bad URI or no activity to handle the intent, is reported with the
        // same message.
        result.exceptionOrNull()?.let {
            viewModel.onUpdateInstallError("无法打开系统安装器")
        }
    }
}
