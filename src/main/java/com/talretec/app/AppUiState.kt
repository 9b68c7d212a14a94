/*
 * Holds the app's whole screen state in one immutable value: session and login, account editing,
 * the item list with filters, the user's own items, chat rooms and messages, the admin area and
 * app updates. Every property is a val with a default, so AppUiState() on its own is a complete
 * starting state, and a change means building a new instance, for example with the data class copy
 * function, which keeps every field not named. The item, chat room and admin lists each pair their
 * data with loading and load-more flags, a page counter starting at 1, a has-more flag and a
 * nullable error text.
 */
package com.talretec.app

import com.talretec.app.data.model.AdminReport
import com.talretec.app.data.model.AdminStats
import com.talretec.app.data.model.AppRelease
import com.talretec.app.data.model.CaptchaResponse
import com.talretec.app.data.model.ChatMember
import com.talretec.app.data.model.ChatMessage
import com.talretec.app.data.model.ChatRoom
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemFilters
import com.talretec.app.data.model.UserSummary
import com.talretec.app.data.network.ChatConnectionState

/**
 * The defaults describe the state before anything is fetched. restoringSession and itemsLoading
 * start true, so the first state already shows the session check and the item list as in progress.
 * Every other flag starts false, every list is empty, every page is 1, chatUnreadCount and
 * updateProgress are 0, and the chat connection starts DISCONNECTED. A null error, message or id
 * field means none is set. Because this is a data class, two states with equal fields compare
 * equal.
 */
data class AppUiState(
    val restoringSession: Boolean = true,
    val currentUser: UserSummary? = null,
    val selectedTab: MainTab = MainTab.ITEMS,
    val authMode: AuthMode = AuthMode.LOGIN,
    val captcha: CaptchaResponse? = null,
    val captchaLoading: Boolean = false,
    val authSubmitting: Boolean = false,
    val authError: String? = null,
    val lastUsername: String = "",
    val lastPassword: String = "",
    val accountEditor: AccountEditor? = null,
    val accountSubmitting: Boolean = false,
    val accountError: String? = null,
    val accountDeletionSubmitting: Boolean = false,
    val accountDeletionError: String? = null,
    val legalDocument: LegalDocument? = null,
    val contactOpen: Boolean = false,
    val items: List<Item> = emptyList(),
    val itemsLoading: Boolean = true,
    val itemsLoadingMore: Boolean = false,
    val itemsPage: Int = 1,
    val itemsHasMore: Boolean = false,
    val itemsError: String? = null,
    val itemFilters: ItemFilters = ItemFilters(),
    val selectedItem: Item? = null,
    val myItems: List<Item> = emptyList(),
    val myItemsLoading: Boolean = false,
    val myItemsError: String? = null,
    val editingItem: Item? = null,
    val itemSubmitting: Boolean = false,
    val itemActionId: Long? = null,
    val itemError: String? = null,
    val operationMessage: String? = null,
    val chatRooms: List<ChatRoom> = emptyList(),
    val chatRoomsLoading: Boolean = false,
    val chatRoomsLoadingMore: Boolean = false,
    val chatRoomsPage: Int = 1,
    val chatRoomsHasMore: Boolean = false,
    val chatUnreadCount: Long = 0,
    val chatRoomsError: String? = null,
    val activeChatRoom: ChatRoom? = null,
    val chatMessages: List<ChatMessage> = emptyList(),
    val chatMembers: List<ChatMember> = emptyList(),
    val chatLoading: Boolean = false,
    val chatActionUserId: Long? = null,
    val chatError: String? = null,
    val chatConnectionState: ChatConnectionState = ChatConnectionState.DISCONNECTED,
    val chatMessagePage: Int = 1,
    val chatMessagesHasMore: Boolean = false,
    val chatLoadingEarlier: Boolean = false,
    val reportSubmitting: Boolean = false,
    val adminOpen: Boolean = false,
    val adminSection: AdminSection = AdminSection.OVERVIEW,
    val adminStats: AdminStats? = null,
    val adminUsers: List<UserSummary> = emptyList(),
    val adminItems: List<Item> = emptyList(),
    val adminReports: List<AdminReport> = emptyList(),
    val adminPage: Int = 1,
    val adminHasMore: Boolean = false,
    val adminLoading: Boolean = false,
    val adminLoadingMore: Boolean = false,
    val adminActionId: Long? = null,
    val adminError: String? = null,
    val latestRelease: AppRelease? = null,
    val updateDialogVisible: Boolean = false,
    val updateChecking: Boolean = false,
    val updateDownloading: Boolean = false,
    val updateProgress: Int = 0,
    val updateError: String? = null,
    val downloadedUpdatePath: String? = null,
    val adminReleaseSubmitting: Boolean = false
)
