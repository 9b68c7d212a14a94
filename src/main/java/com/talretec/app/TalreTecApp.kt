/*
 * Renders the app's whole user interface from one AppUiState snapshot and sends every user action
 * out through callback parameters. The only state it holds itself is the snackbar host. It picks
 * exactly one screen by a fixed priority: legal document, contact page, admin console, chat room
 * (only with a signed-in user), item detail, and otherwise a Scaffold with a top bar, bottom
 * navigation and the selected tab's content. The update dialog is emitted before that choice, so
 * it is composed whichever screen is picked. Back presses go to onSystemBack whenever a secondary
 * screen is open or the tab is not ITEMS, and operation messages are shown once as snackbars and
 * then handed back for clearing.
 */
package com.talretec.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import com.talretec.app.data.model.AdminReport
import com.talretec.app.data.model.ChatMember
import com.talretec.app.data.model.ChatRoom
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemFilters
import com.talretec.app.data.model.ItemFormData
import com.talretec.app.data.model.UserSummary
import com.talretec.app.ui.admin.AdminScreen
import com.talretec.app.ui.chat.ChatRoomListScreen
import com.talretec.app.ui.chat.ChatScreen
import com.talretec.app.ui.contact.ContactScreen
import com.talretec.app.ui.home.ItemDetailScreen
import com.talretec.app.ui.home.ItemListScreen
import com.talretec.app.ui.legal.LegalDocumentScreen
import com.talretec.app.ui.profile.ProfileScreen
import com.talretec.app.ui.publish.ItemEditorScreen
import com.talretec.app.ui.theme.无价之宝Theme
import com.talretec.app.ui.update.AppUpdateDialog

/**
 * Navigation is driven entirely by uiState flags, so adding a screen means adding a flag to the
 * state holder, a branch in the priority chain below and a term in the BackHandler condition. The
 * opt-in is needed for TopAppBar, which Material3 marks experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TalreTecApp(
    uiState: AppUiState,
    onSelectTab: (MainTab) -> Unit,
    onRefreshItems: () -> Unit,
    onLoadMoreItems: () -> Unit,
    onApplyItemFilters: (ItemFilters) -> Unit,
    onSelectItem: (Item?) -> Unit,
    onCloseItem: () -> Unit,
    onSetAuthMode: (AuthMode) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSubmitAuth: (String, String, String) -> Unit,
    onSystemBack: () -> Unit,
    onOpenLegalDocument: (LegalDocument) -> Unit,
    onCloseLegalDocument: () -> Unit,
    onOpenContact: () -> Unit,
    onCloseContact: () -> Unit,
    onOpenAccountEditor: (AccountEditor) -> Unit,
    onCloseAccountEditor: () -> Unit,
    onChangeUsername: (String, String) -> Unit,
    onChangePassword: (String, String) -> Unit,
    onDeleteAccount: (String) -> Unit,
    onClearAccountDeletionError: () -> Unit,
    onSubmitItem: (ItemFormData, List<Uri>) -> Unit,
    onEditItem: (Item?) -> Unit,
    onCancelEditor: () -> Unit,
    onDeleteItem: (Item) -> Unit,
    onOffShelfItem: (Item) -> Unit,
    onRestoreItem: (Item) -> Unit,
    onUnclaimItem: (Item) -> Unit,
    onRefreshMyItems: () -> Unit,
    onClearOperationMessage: () -> Unit,
    onJoinItemChat: (Item?) -> Unit,
    onOpenChat: (ChatRoom?) -> Unit,
    onCloseChat: () -> Unit,
    onReconnectChat: () -> Unit,
    onSendChatMessage: (String) -> Unit,
    onKickChatMember: (ChatMember) -> Unit,
    onClaimForMember: (ChatMember) -> Unit,
    onRefreshChatRooms: () -> Unit,
    onLoadMoreChatRooms: () -> Unit,
    onLoadEarlierChatMessages: () -> Unit,
    onReportItem: (Item?, String) -> Unit,
    onOpenAdmin: () -> Unit,
    onCloseAdmin: () -> Unit,
    onSelectAdminSection: (AdminSection) -> Unit,
    onLoadMoreAdmin: () -> Unit,
    onAdminSetUserEnabled: (UserSummary, Boolean) -> Unit,
    onAdminSetUserRole: (UserSummary, String) -> Unit,
    onAdminResetUserPassword: (UserSummary, String) -> Unit,
    onAdminOffShelfItem: (Item, String) -> Unit,
    onAdminRestoreItem: (Item) -> Unit,
    onAdminDeleteItem: (Item) -> Unit,
    onAdminDismissReport: (AdminReport) -> Unit,
    onAdminOffShelfReportedItem: (AdminReport) -> Unit,
    onCheckUpdate: () -> Unit,
    onDismissUpdate: () -> Unit,
    onDownloadUpdate: () -> Unit,
    onPublishRelease: (Long, String, String, Boolean, Uri?) -> Unit,
    onLogout: () -> Unit,
) {
    // Copying these into locals lets the null checks below smart-cast them. It also lets the
    // detail screen's lambdas capture a non-null item instead of re-reading state.
    val detailItem = uiState.selectedItem
    val activeRoom = uiState.activeChatRoom
    val signedInUser = uiState.currentUser
    // The condition lists every state the early-return chain and the tab bar can be in, plus an
    // open editor. If a new overlay is left out, the handler stays disabled and system back falls
    // through to default handling instead of closing that overlay. For example, on the ITEMS tab
    // with nothing open the handler is off, while switching to PROFILE turns it on.
    BackHandler(
        enabled = uiState.legalDocument != null ||
            uiState.contactOpen ||
            uiState.accountEditor != null ||
            uiState.adminOpen ||
            activeRoom != null ||
            detailItem != null ||
            uiState.editingItem != null ||
            uiState.selectedTab != MainTab.ITEMS,
        onBack = onSystemBack,
    )

    // Both checks are required: the release is passed as non-null, so a visible flag without a
    // fetched release shows nothing.
    if (uiState.updateDialogVisible && uiState.latestRelease != null) {
        AppUpdateDialog(
            release = uiState.latestRelease,
            downloading = uiState.updateDownloading,
            progress = uiState.updateProgress,
            error = uiState.updateError,
            onDownload = onDownloadUpdate,
            onDismiss = onDismissUpdate,
        )
    }

    // The branches run in priority order, and each one returns early. If a legal document and a
    // chat room are both set, only the legal document is shown.
    val legalDocument = uiState.legalDocument
    if (legalDocument != null) {
        LegalDocumentScreen(
            document = legalDocument,
            onBack = onCloseLegalDocument,
        )
        // Returning here skips the Scaffold, so the bottom bar, top bar and snackbar host are not
        // composed while a full-screen page is shown.
        return
    }
    // The contact page ranks above admin, chat and detail but below legal documents.
    if (uiState.contactOpen) {
        ContactScreen(onBack = onCloseContact)
        return
    }
    // The admin console receives the signed-in user's id, which is null when nobody is signed in.
    // It also receives the latest release so it can drive the publishing form next to the lists.
    if (uiState.adminOpen) {
        AdminScreen(
            section = uiState.adminSection,
            stats = uiState.adminStats,
            users = uiState.adminUsers,
            currentUserId = signedInUser?.id,
            items = uiState.adminItems,
            reports = uiState.adminReports,
            latestRelease = uiState.latestRelease,
            loading = uiState.adminLoading,
            loadingMore = uiState.adminLoadingMore,
            hasMore = uiState.adminHasMore,
            actionTarget = uiState.adminActionId,
            releaseSubmitting = uiState.adminReleaseSubmitting,
            error = uiState.adminError,
            onBack = onCloseAdmin,
            onSelectSection = onSelectAdminSection,
            onLoadMore = onLoadMoreAdmin,
            onSetUserEnabled = onAdminSetUserEnabled,
            onChangeUserRole = onAdminSetUserRole,
            onResetUserPassword = onAdminResetUserPassword,
            onOffShelfItem = onAdminOffShelfItem,
            onRestoreItem = onAdminRestoreItem,
            onDeleteItem = onAdminDeleteItem,
            onDismissReport = onAdminDismissReport,
            onOffShelfReportedItem = onAdminOffShelfReportedItem,
            onPublishRelease = onPublishRelease,
        )
        return
    }
    // Both a room and a user are needed. If a room is set while the user is null, this branch is
    // skipped and the chain falls through to item detail or the tabs.
    if (activeRoom != null && signedInUser != null) {
        // Message paging is driven by hasEarlier and onLoadEarlier. The connection state and
        // onReconnect let the screen offer a manual reconnect.
        ChatScreen(
            room = activeRoom,
            currentUser = signedInUser,
            messages = uiState.chatMessages,
            members = uiState.chatMembers,
            loading = uiState.chatLoading,
            loadingEarlier = uiState.chatLoadingEarlier,
            hasEarlier = uiState.chatMessagesHasMore,
            actionUserId = uiState.chatActionUserId,
            error = uiState.chatError,
            connectionState = uiState.chatConnectionState,
            onBack = onCloseChat,
            onReconnect = onReconnectChat,
            onLoadEarlier = onLoadEarlierChatMessages,
            onSend = onSendChatMessage,
            onKick = onKickChatMember,
            onClaim = onClaimForMember,
        )
        return
    }
    // The detail page is shown even when signed out, because currentUser is passed as nullable.
    // Its join error reuses chatError, so a failed join shows up here rather than in a chat
    // screen.
    if (detailItem != null) {
        // Both lambdas bind the item captured in this composition, so join and report always
        // target the item being displayed.
        ItemDetailScreen(
            item = detailItem,
            currentUser = signedInUser,
            joinError = uiState.chatError,
            reportSubmitting = uiState.reportSubmitting,
            onBack = onCloseItem,
            onJoinChat = { onJoinItemChat(detailItem) },
            onReport = { reason -> onReportItem(detailItem, reason) },
        )
        return
    }

    // remember keeps the same host across recompositions, so a snackbar already showing is not
    // lost when state changes.
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect restarts whenever the message value changes. showSnackbar suspends until the
    // snackbar is dismissed or times out, so the clear callback runs only afterwards. If a new
    // message arrives first, the old effect is cancelled and its clear call never runs. Example:
    // message A is shown and then cleared to null, which restarts the effect and exits early.
    // Setting A again changes the key from null, so it shows again.
    LaunchedEffect(uiState.operationMessage) {
        // The early exit handles the null state that follows each clear, as well as the initial
        // state.
        val message = uiState.operationMessage ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message)
        onClearOperationMessage()
    }

    // This is reached only when no full-screen page above applies, so the bars appear only on the
    // four main tabs.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (uiState.selectedTab) {
                            // The title is chosen per tab. The PUBLISH title depends on whether an
                            // item is being edited, matching the editor content below.
                            MainTab.ITEMS -> "无价之宝"
                            MainTab.PUBLISH -> if (uiState.editingItem == null) {
                                "发布"
                            } else {
                                "编辑"
                            }
                            MainTab.CHATS -> "聊天"
                            MainTab.PROFILE -> "我的"
                        },
                    )
                },
                actions = {
                    if (uiState.selectedTab == MainTab.ITEMS) {
                        // Refresh is offered only on the ITEMS tab. It is disabled while items
                        // load, so repeated taps cannot start overlapping refreshes.
                        IconButton(
                            onClick = onRefreshItems,
                            enabled = !uiState.itemsLoading,
                        ) {
                            Icon(Icons.Filled.Refresh, contentDescription = "刷新")
                        }
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                // Each tab item derives its selected state from uiState and reports clicks through
                // onSelectTab. The highlight therefore moves only after the state holder updates
                // selectedTab.
                NavigationBarItem(
                    selected = uiState.selectedTab == MainTab.ITEMS,
                    onClick = { onSelectTab(MainTab.ITEMS) },
                    icon = { Icon(Icons.Filled.Home, contentDescription = null) },
                    label = { Text("首页") },
                )
                // Choosing this tab does not clear editingItem, so any edit already in progress
                // stays loaded.
                NavigationBarItem(
                    selected = uiState.selectedTab == MainTab.PUBLISH,
                    onClick = { onSelectTab(MainTab.PUBLISH) },
                    icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                    label = { Text("发布") },
                )
                // The CHATS tab carries the unread badge, which is built from chatUnreadCount
                // alone.
                NavigationBarItem(
                    selected = uiState.selectedTab == MainTab.CHATS,
                    onClick = { onSelectTab(MainTab.CHATS) },
                    icon = {
                        BadgedBox(
                            badge = {
                                if (uiState.chatUnreadCount > 0) {
                                    // The badge is composed only for a positive count, so zero or
                                    // negative values show no badge.
                                    Badge {
                                        // Counts above 99 are capped in the text. For example, 5
                                        // shows "5", 99 shows "99", and 100 or 150 show "99+".
                                        Text(
                                            if (uiState.chatUnreadCount > 99) {
                                                "99+"
                                            } else {
                                                uiState.chatUnreadCount.toString()
                                            },
                                        )
                                    }
                                }
                            },
                        ) {
                            // The icon has no content description because the item's label already
                            // supplies the text.
                            Icon(Icons.AutoMirrored.Filled.Chat, contentDescription = null)
                        }
                    },
                    label = { Text("聊天") },
                )
                NavigationBarItem(
                    selected = uiState.selectedTab == MainTab.PROFILE,
                    onClick = { onSelectTab(MainTab.PROFILE) },
                    icon = { Icon(Icons.Filled.Person, contentDescription = null) },
                    label = { Text("我的") },
                )
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { paddingValues ->
        if (uiState.restoringSession && uiState.items.isEmpty()) {
            // The spinner replaces tab content only while a session is being restored and no items
            // are loaded yet. Once any item exists, the tabs render even during a restore.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else when (uiState.selectedTab) {
            // Further pages load only while someone is signed in.
            MainTab.ITEMS -> ItemListScreen(
                items = uiState.items,
                filters = uiState.itemFilters,
                loading = uiState.itemsLoading,
                loadingMore = uiState.itemsLoadingMore,
                hasMore = uiState.itemsHasMore,
                loggedIn = uiState.currentUser != null,
                errorMessage = uiState.itemsError,
                onRefresh = onRefreshItems,
                onLoadMore = onLoadMoreItems,
                onApplyFilters = onApplyItemFilters,
                onSelectItem = onSelectItem,
                modifier = Modifier.padding(paddingValues),
            )
            // A null editingItem puts the editor in new-item mode, the same case that picks the
            // publish title in the top bar. Cancelling goes through onCancelEditor, not tab
            // selection.
            MainTab.PUBLISH -> ItemEditorScreen(
                editingItem = uiState.editingItem,
                submitting = uiState.itemSubmitting,
                error = uiState.itemError,
                onSubmit = onSubmitItem,
                onCancel = onCancelEditor,
                modifier = Modifier.padding(paddingValues),
            )
            // When nobody is signed in, this branch composes nothing, so the content area is empty
            // between the bars.
            MainTab.CHATS -> {
                // This reads currentUser again rather than the signedInUser local above. The
                // lambda parameter shadows that local and holds the same value.
                uiState.currentUser?.let { signedInUser ->
                    ChatRoomListScreen(
                        rooms = uiState.chatRooms,
                        currentUser = signedInUser,
                        loading = uiState.chatRoomsLoading,
                        loadingMore = uiState.chatRoomsLoadingMore,
                        hasMore = uiState.chatRoomsHasMore,
                        error = uiState.chatRoomsError,
                        onRefresh = onRefreshChatRooms,
                        onLoadMore = onLoadMoreChatRooms,
                        onOpenRoom = onOpenChat,
                        modifier = Modifier.padding(paddingValues),
                    )
                }
            }
            // The profile screen serves both states. With a null user it gets the auth mode,
            // captcha and last credentials for the sign-in form, and with a user it gets the
            // account editor, my-items list and admin entry. onOpenPublish is routed through
            // onSelectTab rather than a separate callback.
            MainTab.PROFILE -> ProfileScreen(
                user = uiState.currentUser,
                authMode = uiState.authMode,
                captcha = uiState.captcha,
                captchaLoading = uiState.captchaLoading,
                authSubmitting = uiState.authSubmitting,
                authError = uiState.authError,
                lastUsername = uiState.lastUsername,
                lastPassword = uiState.lastPassword,
                accountEditor = uiState.accountEditor,
                accountSubmitting = uiState.accountSubmitting,
                accountError = uiState.accountError,
                deletionSubmitting = uiState.accountDeletionSubmitting,
                deletionError = uiState.accountDeletionError,
                myItems = uiState.myItems,
                myItemsLoading = uiState.myItemsLoading,
                myItemsError = uiState.myItemsError,
                itemActionId = uiState.itemActionId,
                updateChecking = uiState.updateChecking,
                onSetAuthMode = onSetAuthMode,
                onRefreshCaptcha = onRefreshCaptcha,
                onSubmitAuth = onSubmitAuth,
                onOpenAccountEditor = onOpenAccountEditor,
                onCloseAccountEditor = onCloseAccountEditor,
                onChangeUsername = onChangeUsername,
                onChangePassword = onChangePassword,
                onDeleteAccount = onDeleteAccount,
                onClearDeletionError = onClearAccountDeletionError,
                onOpenLegalDocument = onOpenLegalDocument,
                onOpenContact = onOpenContact,
                onOpenPublish = { onSelectTab(MainTab.PUBLISH) },
                onEditItem = onEditItem,
                onDeleteItem = onDeleteItem,
                onOffShelfItem = onOffShelfItem,
                onRestoreItem = onRestoreItem,
                onUnclaimItem = onUnclaimItem,
                onRefreshMyItems = onRefreshMyItems,
                onOpenAdmin = onOpenAdmin,
                onCheckUpdate = onCheckUpdate,
                onLogout = onLogout,
                modifier = Modifier.padding(paddingValues),
            )
        }
    }
}

/**
 * The preview renders the main-tab path, so it depends on AppUiState's defaults leaving every
 * full-screen flag unset.
 */
@Preview(showBackground = true)
@Composable
private fun AppPreview() {
    // The preview is wrapped in the app theme so its colours and typography match the running app.
    无价之宝Theme {
        // Every callback is a no-op here. Any parameter added to TalreTecApp must also get a
        // lambda in this call or the preview stops compiling.
        TalreTecApp(
            uiState = AppUiState(),
            onSelectTab = {},
            onRefreshItems = {},
            onLoadMoreItems = {},
            onApplyItemFilters = {},
            onSelectItem = {},
            onCloseItem = {},
            onSetAuthMode = {},
            onRefreshCaptcha = {},
            onSubmitAuth = { _, _, _ -> },
            onSystemBack = {},
            onOpenLegalDocument = {},
            onCloseLegalDocument = {},
            onOpenContact = {},
            onCloseContact = {},
            onOpenAccountEditor = {},
            onCloseAccountEditor = {},
            onChangeUsername = { _, _ -> },
            onChangePassword = { _, _ -> },
            onDeleteAccount = {},
            onClearAccountDeletionError = {},
            onSubmitItem = { _, _ -> },
            onEditItem = {},
            onCancelEditor = {},
            onDeleteItem = {},
            onOffShelfItem = {},
            onRestoreItem = {},
            onUnclaimItem = {},
            onRefreshMyItems = {},
            onClearOperationMessage = {},
            onJoinItemChat = {},
            onOpenChat = {},
            onCloseChat = {},
            onReconnectChat = {},
            onSendChatMessage = {},
            onKickChatMember = {},
            onClaimForMember = {},
            onRefreshChatRooms = {},
            onLoadMoreChatRooms = {},
            onLoadEarlierChatMessages = {},
            onReportItem = { _, _ -> },
            onOpenAdmin = {},
            onCloseAdmin = {},
            onSelectAdminSection = {},
            onLoadMoreAdmin = {},
            onAdminSetUserEnabled = { _, _ -> },
            onAdminSetUserRole = { _, _ -> },
            onAdminResetUserPassword = { _, _ -> },
            onAdminOffShelfItem = { _, _ -> },
            onAdminRestoreItem = {},
            onAdminDeleteItem = {},
            onAdminDismissReport = {},
            onAdminOffShelfReportedItem = {},
            onCheckUpdate = {},
            onDismissUpdate = {},
            onDownloadUpdate = {},
            onPublishRelease = { _, _, _, _, _ -> },
            onLogout = {},
        )
    }
}
