/*
 * Keeps one immutable AppUiState in a MutableStateFlow and exposes it read-only. Each public
 * action first sets its loading or busy flag, then runs its network work through launchCatching,
 * and folds the result or the error text back into the state with copy. Busy flags such as
 * authSubmitting, itemActionId, chatActionUserId and adminActionId make a repeat call of the same
 * kind return at once while one is running. Each paged list keeps its last loaded page number and
 * a hasMore flag, and the load-more calls read both from a snapshot taken before they launch. At
 * start the stored session is checked first; then items load, the chat link starts for a signed-in
 * user and an update check runs, in that order.
 */
package com.talretec.app

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talretec.app.data.AppRepository
import com.talretec.app.data.model.AdminReport
import com.talretec.app.data.model.AuthResponse
import com.talretec.app.data.model.ChatMember
import com.talretec.app.data.model.ChatRoom
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemFilters
import com.talretec.app.data.model.ItemFormData
import com.talretec.app.data.model.UserSummary
import com.talretec.app.data.network.ApiClient
import com.talretec.app.data.network.ApiException
import com.talretec.app.data.network.ChatConnectionState
import com.talretec.app.data.network.StompChatClient
import com.talretec.app.data.session.SessionStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds AppUiState and runs every job of the app through AppRepository; the chat link goes
 * through StompChatClient, on the open room or, with no room open, on the chat-updates queue.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionStore = SessionStore(application)
    /**
     * ApiClient, the repository and chatClient are all handed this same SessionStore instance.
     */
    private val repository = AppRepository(ApiClient(application, sessionStore), sessionStore)
    private val chatClient = StompChatClient(sessionStore)
    /**
     * Every write goes through state.update, which applies its lambda to the latest value and
     * retries if another write got in first. Coroutines that finish in any order therefore change
     * only their own fields and never undo each other's.
     */
    private val state = MutableStateFlow(AppUiState())
    val uiState: StateFlow<AppUiState> = state.asStateFlow()

    init {
        // The remembered credentials prefill the sign-in form; if none are stored, both fields
        // become empty strings.
        val lastCredentials = sessionStore.readLastCredentials()
        // The stored user goes into the state synchronously, before the coroutine below asks the
        // server about it.
        state.update {
            it.copy(
                currentUser = repository.storedUser(),
                lastUsername = lastCredentials?.first.orEmpty(),
                lastPassword = lastCredentials?.second.orEmpty(),
            )
        }
        viewModelScope.launch {
            // Only a stored user is checked with the server; with none, the code goes straight to
            // clearing restoringSession.
            if (state.value.currentUser != null) {
                try {
                    // On success the server's copy of the user replaces the stored one.
                    val user = repository.restoreUser()
                    state.update { it.copy(currentUser = user) }
                } catch (error: ApiException) {
                    // A refused session is cleared; other failures keep the stored user.
                    if (error.statusCode == 401 || error.statusCode == 403) {
                        repository.logout()
                        state.update { it.copy(currentUser = null) }
                    }
                } catch (_: Exception) {
                }
            }
            // restoringSession is cleared after the check ends in any way (confirmed, refused or
            // failed) and before any other load starts.
            state.update { it.copy(restoringSession = false) }
            // Items load for guests too; chat starts only if a user is still signed in after the
            // check.
            loadItems()
            if (state.value.currentUser != null) startSignedIn()
            checkForUpdate(false)
        }
    }

    /**
     * Runs block in viewModelScope and sends any Exception to onError, using its message or, if
     * that is null, a fixed network-error text. Nothing is rethrown, so every caller resets its
     * own busy flag inside onError.
     */
    private fun launchCatching(onError: (String) -> Unit, block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (error: Exception) {
                onError(error.message ?: "网络异常，请稍后再试")
            }
        }
    }

    /**
     * Shared by session restore and a successful submitAuth. It reloads the room list and opens
     * the chat-updates link, passing an empty trailing lambda.
     */
    private fun startSignedIn() {
        loadChatRooms()
        chatClient.connectUpdates(ChatUpdatesHandler(this)) {}
    }

    /**
     * Builds the signed-out state: it drops the user, the captcha, account, item, chat and admin
     * data, and sets message as the operationMessage. Fields not named here carry over, such as
     * items, filters, selectedTab and the remembered credentials.
     */
    private fun signedOut(current: AppUiState, message: String) = current.copy(
        currentUser = null, captcha = null, authError = null, accountEditor = null, accountSubmitting = false,
        accountDeletionSubmitting = false, myItems = emptyList(), editingItem = null, itemActionId = null,
        chatRooms = emptyList(), chatUnreadCount = 0, activeChatRoom = null, chatMessages = emptyList(),
        chatMembers = emptyList(), chatConnectionState = ChatConnectionState.DISCONNECTED,
        adminOpen = false, adminStats = null, adminUsers = emptyList(), adminItems = emptyList(),
        adminReports = emptyList(), operationMessage = message,
    )

    fun selectTab(tab: MainTab) {
        state.update { it.copy(selectedTab = tab) }
        // The checks below read the state after the tab change.
        val current = state.value
        // A guest on PROFILE gets a captcha only if none is loaded yet; a signed-in user on
        // PROFILE reloads their own items. Other tabs only switch.
        if (tab == MainTab.PROFILE && current.currentUser == null && current.captcha == null) refreshCaptcha()
        if (tab == MainTab.PROFILE && current.currentUser != null) loadMyItems()
    }

    /**
     * Always reloads page 1 with the current filters and replaces the whole list. It does not
     * check itemsLoading, so calls can overlap, and the one that finishes last sets the list.
     */
    fun loadItems() {
        state.update { it.copy(itemsLoading = true, itemsError = null) }
        launchCatching({ message -> state.update { it.copy(itemsLoading = false, itemsError = message) } }) {
            val page = repository.items(1, state.value.itemFilters)
            // itemsHasMore is the opposite of the server's last flag.
            state.update { it.copy(items = page.content, itemsPage = 1, itemsHasMore = !page.last, itemsLoading = false) }
        }
    }

    fun loadMoreItems() {
        val current = state.value
        // Returns while either load is running or when no page is left.
        if (current.itemsLoading || current.itemsLoadingMore || !current.itemsHasMore) return
        state.update { it.copy(itemsLoadingMore = true, itemsError = null) }
        launchCatching({ message -> state.update { it.copy(itemsLoadingMore = false, itemsError = message) } }) {
            // The page number and filters come from the snapshot taken before launching, not from
            // the state at the time the call returns.
            val page = repository.items(current.itemsPage + 1, current.itemFilters)
            state.update {
                // distinctBy keeps the first copy of each id. For example, if a new post pushes
                // item 40 from page 1 onto page 2, it stays where it already was and does not
                // appear twice.
                it.copy(
                    items = (it.items + page.content).distinctBy { item -> item.id }, itemsPage = current.itemsPage + 1,
                    itemsHasMore = !page.last, itemsLoadingMore = false,
                )
            }
        }
    }

    /**
     * Changing the filters always starts again from page 1.
     */
    fun applyItemFilters(filters: ItemFilters) {
        state.update { it.copy(itemFilters = filters) }
        loadItems()
    }

    fun selectItem(item: Item?) = state.update { it.copy(selectedItem = item, chatError = null) }

    fun closeItem() = state.update { it.copy(selectedItem = null, chatError = null) }

    fun setAuthMode(mode: AuthMode) = state.update { it.copy(authMode = mode, authError = null) }

    fun refreshCaptcha() {
        state.update { it.copy(captchaLoading = true) }
        // On failure the error goes to authError and the current captcha value is left as it is.
        launchCatching({ message -> state.update { it.copy(captchaLoading = false, authError = message) } }) {
            val captcha = repository.captcha()
            state.update { it.copy(captcha = captcha, captchaLoading = false) }
        }
    }

    fun submitAuth(username: String, password: String, captchaCode: String) {
        val current = state.value
        if (current.authSubmitting) return
        val captcha = current.captcha
        // All three fields must be non-blank and a captcha must be loaded. The check uses the
        // untrimmed text, so a field of only spaces fails, while " bob " passes and is trimmed
        // below.
        if (username.isBlank() || password.isBlank() || captchaCode.isBlank() || captcha == null) {
            state.update { it.copy(authError = "请填写用户名、密码和验证码") }
            return
        }
        state.update { it.copy(authSubmitting = true, authError = null) }
        launchCatching({ message ->
            // A captcha is single use, so every failed submit needs a new one.
            state.update { it.copy(authSubmitting = false, authError = message, captcha = null) }
            // Runs after captcha is set to null, so the form waits for the fresh captcha.
            refreshCaptcha()
        }) {
            // Login or register is chosen by the mode captured when the submit started, not by any
            // later mode switch.
            val response = if (current.authMode == AuthMode.LOGIN) {
                // The username and captcha code are trimmed; the password is sent exactly as
                // typed.
                repository.login(username.trim(), password, captcha.captchaId, captchaCode.trim())
            } else {
                repository.register(username.trim(), password, captcha.captchaId, captchaCode.trim())
            }
            // Credentials are saved only after the server accepts them, so a failed attempt never
            // replaces the remembered pair.
            sessionStore.saveLastCredentials(username.trim(), password)
            state.update {
                it.copy(
                    currentUser = response.user, authSubmitting = false, captcha = null, lastUsername = username.trim(),
                    lastPassword = password, operationMessage = if (current.authMode == AuthMode.LOGIN) "登录成功" else "注册成功",
                )
            }
            // Must run after currentUser is set, because loadChatRooms and loadMyItems return
            // early when there is no user.
            startSignedIn()
            loadMyItems()
        }
    }

    fun navigateBack() {
        val current = state.value
        // Only the first open layer in this order closes per call; with none open, the items tab
        // is selected.
        when {
            current.legalDocument != null -> closeLegalDocument()
            current.contactOpen -> closeContact()
            current.accountEditor != null -> closeAccountEditor()
            current.adminOpen -> closeAdmin()
            current.activeChatRoom != null -> closeChat()
            current.selectedItem != null -> closeItem()
            current.editingItem != null -> cancelEditor()
            else -> selectTab(MainTab.ITEMS)
        }
    }

    fun openLegalDocument(document: LegalDocument) = state.update { it.copy(legalDocument = document) }

    fun closeLegalDocument() = state.update { it.copy(legalDocument = null) }

    fun openContact() = state.update { it.copy(contactOpen = true) }

    fun closeContact() = state.update { it.copy(contactOpen = false) }

    fun openAccountEditor(editor: AccountEditor) = state.update { it.copy(accountEditor = editor, accountError = null) }

    fun closeAccountEditor() = state.update { it.copy(accountEditor = null, accountError = null) }

    /**
     * The remembered password stays the current one, since a username change does not alter it.
     */
    fun changeUsername(newUsername: String, currentPassword: String) =
        changeAccount("用户名已修改", { repository.changeUsername(newUsername.trim(), currentPassword) }) { currentPassword }

    /**
     * The new password becomes the remembered one.
     */
    fun changePassword(currentPassword: String, newPassword: String) =
        changeAccount("密码已修改", { repository.changePassword(currentPassword, newPassword) }) { newPassword }

    /**
     * Shared by both account edits. change runs the request, and password supplies the value
     * stored with the returned username; it is read once for the store and once for the state. The
     * username saved is the one the server returns, not the one typed.
     */
    private fun changeAccount(
        message: String,
        change: suspend () -> AuthResponse,
        password: () -> String,
    ) {
        if (state.value.accountSubmitting) return
        state.update { it.copy(accountSubmitting = true, accountError = null) }
        launchCatching({ error -> state.update { it.copy(accountSubmitting = false, accountError = error) } }) {
            val response = change()
            sessionStore.saveLastCredentials(response.user.username, password())
            state.update {
                it.copy(
                    currentUser = response.user, accountSubmitting = false, accountEditor = null,
                    lastUsername = response.user.username, lastPassword = password(), operationMessage = message,
                )
            }
        }
    }

    fun deleteAccount(currentPassword: String) {
        // One deletion at a time; errors go to their own field, which the dialog can clear with
        // clearAccountDeletionError.
        if (state.value.accountDeletionSubmitting) return
        state.update { it.copy(accountDeletionSubmitting = true, accountDeletionError = null) }
        launchCatching({ error -> state.update { it.copy(accountDeletionSubmitting = false, accountDeletionError = error) } }) {
            repository.deleteAccount(currentPassword)
            // Runs only after the server confirms the deletion; the chat link closes before the
            // state is signed out.
            chatClient.disconnect()
            // Unlike logout, this also wipes the remembered username and password.
            state.update { signedOut(it, "账号已注销").copy(lastUsername = "", lastPassword = "") }
            refreshCaptcha()
            loadItems()
        }
    }

    fun clearAccountDeletionError() = state.update { it.copy(accountDeletionError = null) }

    /**
     * Creates an item or updates one, depending on the editingItem captured when the submit
     * started.
     */
    fun submitItem(form: ItemFormData, images: List<Uri>) {
        val current = state.value
        if (current.itemSubmitting) return
        state.update { it.copy(itemSubmitting = true, itemError = null) }
        launchCatching({ error -> state.update { it.copy(itemSubmitting = false, itemError = error) } }) {
            val editing = current.editingItem
            // The returned item is not used; both lists are reloaded below instead.
            if (editing != null) repository.updateItem(editing.id, form, images) else repository.createItem(form, images)
            state.update {
                it.copy(
                    itemSubmitting = false, editingItem = null,
                    selectedTab = if (editing != null) MainTab.PROFILE else MainTab.ITEMS,
                    operationMessage = if (editing != null) "修改已保存" else "发布成功",
                )
            }
            loadItems()
            loadMyItems()
        }
    }

    /**
     * A null item clears editingItem, so the next submitItem creates a new item.
     */
    fun startEdit(item: Item?) = state.update { it.copy(editingItem = item, itemError = null, selectedTab = MainTab.PUBLISH) }

    fun cancelEditor() = state.update { it.copy(editingItem = null, itemError = null, selectedTab = MainTab.PROFILE) }

    /**
     * Returning null tells itemAction to drop this item from myItems.
     */
    fun deleteItem(item: Item) = itemAction(item, "物品已删除") {
        repository.deleteItem(item.id)
        null
    }

    fun offShelfItem(item: Item) = itemAction(item, "物品已下架") { repository.offShelfItem(item.id) }

    fun restoreItem(item: Item) = itemAction(item, "物品已重新上架") { repository.restoreItem(item.id) }

    fun unclaimItem(item: Item) = itemAction(item, "已取消认领") { repository.unclaimItem(item.id) }

    /** One action at a time; the changed item replaces the old one in my items, a deleted one leaves it. */
    private fun itemAction(item: Item, message: String, action: suspend () -> Item?) {
        // itemActionId blocks any second item action, for any item, until this one ends.
        if (state.value.itemActionId != null) return
        state.update { it.copy(itemActionId = item.id, myItemsError = null) }
        launchCatching({ error -> state.update { it.copy(itemActionId = null, myItemsError = error) } }) {
            val changed = action()
            state.update {
                // mapNotNull replaces the matching entry with the result, or drops it when the
                // result is null. For example, deleting 7 from [5, 7, 9] leaves [5, 9], while
                // taking 7 off the shelf swaps in the server's copy of 7.
                it.copy(
                    itemActionId = null, operationMessage = message,
                    myItems = it.myItems.mapNotNull { mine -> if (mine.id == item.id) changed else mine },
                )
            }
            // The public list is reloaded because the item's status there may have changed.
            loadItems()
        }
    }

    fun loadMyItems() {
        // Guests are skipped; only the single page that repository.myItems returns is loaded.
        if (state.value.currentUser == null) return
        state.update { it.copy(myItemsLoading = true, myItemsError = null) }
        launchCatching({ error -> state.update { it.copy(myItemsLoading = false, myItemsError = error) } }) {
            val page = repository.myItems()
            state.update { it.copy(myItems = page.content, myItemsLoading = false) }
        }
    }

    fun clearOperationMessage() = state.update { it.copy(operationMessage = null) }

    fun joinItemChat(item: Item?) {
        if (item == null) return
        state.update { it.copy(chatError = null) }
        launchCatching({ error -> state.update { it.copy(chatError = error) } }) {
            // The room the server returns for the item is opened like any other room.
            openChat(repository.joinItemChat(item.id))
        }
    }

    fun openChat(room: ChatRoom?) {
        if (room == null) return
        // Clears the previous room's messages and members and resets paging before connecting, so
        // rooms never mix.
        state.update {
            it.copy(
                activeChatRoom = room, chatMessages = emptyList(), chatMembers = emptyList(), chatLoading = true,
                chatError = null, chatMessagePage = 1, chatMessagesHasMore = false,
            )
        }
        // The link is opened before the history loads; live messages that arrive in between are
        // kept and merged below.
        connectRoom(room)
        launchCatching({ error -> state.update { it.copy(chatLoading = false, chatError = error) } }) {
            val page = repository.chatMessages(room.id, 1)
            val members = repository.chatMembers(room.id)
            state.update {
                // Merges page 1 with messages that arrived live during the load. distinctBy
                // removes duplicates, with the history copy winning, and sortedBy id puts them
                // oldest first. For example, history [3, 4] plus live [4, 5] gives [3, 4, 5].
                val messages = (page.content + it.chatMessages).distinctBy { message -> message.id }.sortedBy { message -> message.id }
                // More pages exist while fewer messages are held than the server's totalElements;
                // holding 20 of 45 leaves chatMessagesHasMore true.
                it.copy(
                    chatMessages = messages, chatMembers = members, chatLoading = false,
                    chatMessagesHasMore = messages.size < page.totalElements,
                )
            }
            // Marking the room read returns the updated room, which handleChatRoomUpdate uses to
            // lower the unread total.
            handleChatRoomUpdate(repository.markChatRoomRead(room.id))
        }
    }

    private fun connectRoom(room: ChatRoom) {
        chatClient.connect(
            room.id,
            onMessage = { message ->
                state.update {
                    // A message is ignored if its room is not the one now open (for example, a
                    // late frame after switching rooms) or if its id is already held. Otherwise it
                    // is appended at the end without re-sorting.
                    if (it.activeChatRoom?.id != message.roomId || it.chatMessages.any { old -> old.id == message.id }) it
                    else it.copy(chatMessages = it.chatMessages + message)
                }
            },
            onRoomUpdate = ActiveRoomUpdateHandler(this),
            onState = { connection -> state.update { it.copy(chatConnectionState = connection) } },
            onError = { error -> state.update { it.copy(chatError = error) } },
        )
    }

    fun closeChat() {
        // Paging fields are left as they are; openChat resets them.
        state.update { it.copy(activeChatRoom = null, chatMessages = emptyList(), chatMembers = emptyList(), chatError = null) }
        // After leaving a room, a signed-in user's link goes back to the chat-updates queue.
        if (state.value.currentUser != null) chatClient.connectUpdates(ChatUpdatesHandler(this)) {}
    }

    fun reconnectChat() {
        // Does nothing when no room is open.
        state.value.activeChatRoom?.let { connectRoom(it) }
    }

    fun sendChatMessage(message: String) {
        if (message.isBlank()) return
        // Blank text is ignored; a false result from sendMessage becomes a chatError rather than
        // an exception.
        if (!chatClient.sendMessage(message.trim())) state.update { it.copy(chatError = "消息发送失败，请重新连接") }
    }

    /**
     * After a kick, the updated room is stored and the member list is fetched again rather than
     * edited locally.
     */
    fun kickChatMember(member: ChatMember) = memberAction(member, "已移出 ${member.user.username}") { room ->
        val updated = repository.kickMember(room.id, member.user.id)
        val members = repository.chatMembers(room.id)
        state.update { it.copy(activeChatRoom = updated, chatMembers = members) }
    }

    /**
     * A room with no itemId makes the action return early without calling the server. Otherwise
     * the claimed item is swapped into selectedItem and myItems, removed from the public list, and
     * the claim's private room is opened in place of the current one.
     */
    fun claimForMember(member: ChatMember) = memberAction(member, "已赠送给 ${member.user.username}") { room ->
        val result = repository.claimItem(room.itemId ?: return@memberAction, member.user.id)
        state.update {
            it.copy(
                selectedItem = it.selectedItem?.let { item -> if (item.id == result.item.id) result.item else item },
                myItems = it.myItems.map { item -> if (item.id == result.item.id) result.item else item },
                items = it.items.filter { item -> item.id != result.item.id },
            )
        }
        openChat(result.privateRoom)
    }

    /**
     * Needs an open room, which is captured now and passed to action. chatActionUserId allows one
     * member action at a time and records which member it is for.
     */
    private fun memberAction(member: ChatMember, message: String, action: suspend (ChatRoom) -> Unit) {
        val room = state.value.activeChatRoom ?: return
        if (state.value.chatActionUserId != null) return
        state.update { it.copy(chatActionUserId = member.user.id, chatError = null) }
        launchCatching({ error -> state.update { it.copy(chatActionUserId = null, chatError = error) } }) {
            action(room)
            state.update { it.copy(chatActionUserId = null, operationMessage = message) }
        }
    }

    fun loadChatRooms() {
        if (state.value.currentUser == null) return
        state.update { it.copy(chatRoomsLoading = true, chatRoomsError = null) }
        launchCatching({ error -> state.update { it.copy(chatRoomsLoading = false, chatRoomsError = error) } }) {
            // The first page of rooms and the unread total are fetched one after the other; if
            // either fails, nothing is applied.
            val page = repository.chatRooms(1)
            val unread = repository.chatUnreadCount()
            state.update {
                it.copy(
                    chatRooms = page.content.sortedWith(ChatRoomComparator()), chatRoomsPage = 1, chatRoomsHasMore = !page.last,
                    chatUnreadCount = unread, chatRoomsLoading = false,
                )
            }
        }
    }

    fun loadMoreChatRooms() {
        val current = state.value
        // Same guards as loadMoreItems; the merged list is re-sorted, so rooms from the new page
        // can land anywhere in it.
        if (current.chatRoomsLoading || current.chatRoomsLoadingMore || !current.chatRoomsHasMore) return
        state.update { it.copy(chatRoomsLoadingMore = true, chatRoomsError = null) }
        launchCatching({ error -> state.update { it.copy(chatRoomsLoadingMore = false, chatRoomsError = error) } }) {
            val page = repository.chatRooms(current.chatRoomsPage + 1)
            state.update {
                it.copy(
                    chatRooms = (it.chatRooms + page.content).distinctBy { room -> room.id }.sortedWith(ChatRoomComparator()),
                    chatRoomsPage = current.chatRoomsPage + 1, chatRoomsHasMore = !page.last, chatRoomsLoadingMore = false,
                )
            }
        }
    }

    fun loadEarlierChatMessages() {
        val current = state.value
        val room = current.activeChatRoom ?: return
        // Needs an open room, no earlier load already running, and older messages still left.
        if (current.chatLoadingEarlier || !current.chatMessagesHasMore) return
        state.update { it.copy(chatLoadingEarlier = true) }
        launchCatching({ error -> state.update { it.copy(chatLoadingEarlier = false, chatError = error) } }) {
            val page = repository.chatMessages(room.id, current.chatMessagePage + 1)
            state.update {
                // The older page is merged by id and re-sorted; held ids 21..40 plus a page of
                // 1..20 gives 1..40.
                val messages = (page.content + it.chatMessages).distinctBy { message -> message.id }.sortedBy { message -> message.id }
                it.copy(
                    chatMessages = messages, chatMessagePage = current.chatMessagePage + 1,
                    chatMessagesHasMore = messages.size < page.totalElements, chatLoadingEarlier = false,
                )
            }
        }
    }

    /**
     * Replaces or adds the room, keeps the list newest first and the unread total in step; a room
     * the user was removed from leaves the list.
     */
    fun handleChatRoomUpdate(room: ChatRoom) {
        state.update { current ->
            val old = current.chatRooms.firstOrNull { it.id == room.id }
            // A room stays listed when myStatus is null or ACTIVE; any other status removes it
            // from the list.
            val kept = room.myStatus == null || room.myStatus == "ACTIVE"
            // The unread total subtracts the old entry's count, adds the new count only if the
            // room is kept, and stops at 0. For example, a total of 7 with an old count of 3 and a
            // new count of 0 gives 4; a removed room with a new count of 5 also gives 4. The open
            // room is replaced even when it leaves the list.
            current.copy(
                chatRooms = (current.chatRooms.filter { it.id != room.id } + listOfNotNull(room.takeIf { kept }))
                    .sortedWith(ChatRoomComparator()),
                chatUnreadCount = (current.chatUnreadCount - (old?.unreadCount ?: 0) + if (kept) room.unreadCount else 0).coerceAtLeast(0),
                activeChatRoom = if (current.activeChatRoom?.id == room.id) room else current.activeChatRoom,
            )
        }
        // If the open room still shows unread messages, it is marked read again. The returned room
        // comes back into this method, so this repeats while the server reports unread messages,
        // and errors are ignored.
        if (room.id == state.value.activeChatRoom?.id && room.unreadCount > 0) {
            launchCatching({}) { handleChatRoomUpdate(repository.markChatRoomRead(room.id)) }
        }
    }

    fun reportItem(item: Item?, reason: String) {
        // One report at a time; errors are shown through chatError.
        if (item == null || state.value.reportSubmitting) return
        state.update { it.copy(reportSubmitting = true, chatError = null) }
        launchCatching({ error -> state.update { it.copy(reportSubmitting = false, chatError = error) } }) {
            // Only the selected item's report count and status are updated from the result; the
            // lists are not reloaded.
            val result = repository.reportItem(item.id, reason)
            state.update {
                it.copy(
                    reportSubmitting = false, operationMessage = "举报已提交",
                    selectedItem = it.selectedItem?.let { selected ->
                        if (selected.id == result.itemId) selected.copy(reportCount = result.reportCount, status = result.status) else selected
                    },
                )
            }
        }
    }

    fun openAdmin() {
        state.update { it.copy(adminOpen = true) }
        // The admin screen always opens on the overview.
        selectAdminSection(AdminSection.OVERVIEW)
    }

    fun closeAdmin() = state.update { it.copy(adminOpen = false, adminError = null) }

    fun selectAdminSection(section: AdminSection) {
        state.update {
            // Switching section empties all three lists and resets paging before page 1 loads.
            it.copy(
                adminSection = section, adminPage = 1, adminHasMore = false, adminUsers = emptyList(), adminItems = emptyList(),
                adminReports = emptyList(), adminError = null,
            )
        }
        loadAdminPage(section, 1)
    }

    fun loadMoreAdmin() {
        val current = state.value
        // For OVERVIEW and RELEASES, adminHasMore is never set to true, so this returns at once.
        if (current.adminLoading || current.adminLoadingMore || !current.adminHasMore) return
        loadAdminPage(current.adminSection, current.adminPage + 1)
    }

    private fun loadAdminPage(section: AdminSection, page: Int) {
        // Page 1 shows adminLoading; later pages show adminLoadingMore.
        state.update { it.copy(adminLoading = page == 1, adminLoadingMore = page > 1) }
        launchCatching({ error -> state.update { it.copy(adminLoading = false, adminLoadingMore = false, adminError = error) } }) {
            // The request runs here, but each branch returns a function that applies the result.
            // That function runs inside state.update, so pages are appended to the latest lists.
            val loaded: (AppUiState) -> AppUiState = when (section) {
                AdminSection.OVERVIEW -> repository.adminStats().let { stats -> { it.copy(adminStats = stats) } }
                AdminSection.USERS -> repository.adminUsers(page).let { users ->
                    { it.copy(adminUsers = it.adminUsers + users.content, adminHasMore = !users.last) }
                }
                AdminSection.ITEMS -> repository.adminItems(page).let { items ->
                    { it.copy(adminItems = it.adminItems + items.content, adminHasMore = !items.last) }
                }
                AdminSection.REPORTS -> repository.adminReports(page).let { reports ->
                    { it.copy(adminReports = it.adminReports + reports.content, adminHasMore = !reports.last) }
                }
                AdminSection.RELEASES -> repository.latestAppRelease().let { release -> { it.copy(latestRelease = release) } }
            }
            state.update { loaded(it).copy(adminPage = page, adminLoading = false, adminLoadingMore = false) }
        }
    }

    /** One admin action at a time, marked by the target's id. */
    private fun adminAction(targetId: Long, message: String, action: suspend () -> (AppUiState) -> AppUiState) {
        // action performs the request and returns a state change, which is applied in the same
        // update that clears adminActionId.
        if (state.value.adminActionId != null) return
        state.update { it.copy(adminActionId = targetId, adminError = null) }
        launchCatching({ error -> state.update { it.copy(adminActionId = null, adminError = error) } }) {
            val change = action()
            state.update { change(it).copy(adminActionId = null, operationMessage = message) }
        }
    }

    private fun replaceUser(user: UserSummary): (AppUiState) -> AppUiState =
        { it.copy(adminUsers = it.adminUsers.map { old -> if (old.id == user.id) user else old }) }

    private fun replaceItem(item: Item): (AppUiState) -> AppUiState =
        { it.copy(adminItems = it.adminItems.map { old -> if (old.id == item.id) item else old }) }

    fun adminSetUserEnabled(user: UserSummary, enabled: Boolean) =
        adminAction(user.id, if (enabled) "已启用 ${user.username}" else "已停用 ${user.username}") {
            replaceUser(repository.adminSetUserEnabled(user.id, enabled))
        }

    fun adminSetUserRole(user: UserSummary, role: String) =
        adminAction(user.id, "已修改 ${user.username} 的角色") { replaceUser(repository.adminSetUserRole(user.id, role)) }

    fun adminResetUserPassword(user: UserSummary, newPassword: String) =
        adminAction(user.id, "已重置 ${user.username} 的密码") {
            // A password reset changes nothing shown, so the identity function is returned.
            repository.adminResetUserPassword(user.id, newPassword)
            ({ it })
        }

    fun adminOffShelfItem(item: Item, reason: String) =
        adminAction(item.id, "物品已下架") { replaceItem(repository.adminOffShelfItem(item.id, reason)) }

    fun adminRestoreItem(item: Item) = adminAction(item.id, "物品已恢复") { replaceItem(repository.adminRestoreItem(item.id)) }

    fun adminDeleteItem(item: Item) = adminAction(item.id, "物品已删除") {
        // A deleted item is removed from the loaded admin items without reloading.
        repository.adminDeleteItem(item.id)
        ({ it.copy(adminItems = it.adminItems.filter { old -> old.id != item.id }) })
    }

    fun adminDismissReport(report: AdminReport) = adminAction(report.id, "举报已忽略") {
        repository.adminDismissReport(report.id)
        ({ it.copy(adminReports = it.adminReports.filter { old -> old.id != report.id }) })
    }

    fun adminOffShelfReportedItem(report: AdminReport) = adminAction(report.id, "物品已下架") {
        // Every loaded report on the same item gets the new status. For example, two reports on
        // item 12 both show the off-shelf status.
        val item = repository.adminOffShelfItem(report.itemId, report.reason)
        ({ it.copy(adminReports = it.adminReports.map { old -> if (old.itemId == item.id) old.copy(itemStatus = item.status) else old }) })
    }

    fun adminPublishAppRelease(versionCode: Long, versionName: String, changelog: String, forceUpdate: Boolean, apk: Uri?) {
        // A missing package is reported before the busy check.
        if (apk == null) {
            state.update { it.copy(adminError = "请选择安装包") }
            return
        }
        if (state.value.adminReleaseSubmitting) return
        state.update { it.copy(adminReleaseSubmitting = true, adminError = null) }
        launchCatching({ error -> state.update { it.copy(adminReleaseSubmitting = false, adminError = error) } }) {
            val release = repository.adminPublishAppRelease(versionCode, versionName, changelog, forceUpdate, apk)
            state.update { it.copy(adminReleaseSubmitting = false, latestRelease = release, operationMessage = "版本 ${release.versionName} 已发布") }
        }
    }

    /** A silent check (manual = false) says nothing when there is no newer release or it fails. */
    fun checkForUpdate(manual: Boolean) {
        // Only one check at a time; a second call while one runs is ignored, even a manual one.
        if (state.value.updateChecking) return
        state.update { it.copy(updateChecking = true) }
        // On failure a manual check shows the error; a silent one keeps the current message.
        launchCatching({ error ->
            state.update { it.copy(updateChecking = false, operationMessage = if (manual) error else it.operationMessage) }
        }) {
            val release = repository.latestAppRelease()
            // A release counts as newer only if its versionCode is above this build's
            // VERSION_CODE. For example, 12 against 11 shows the dialog; equal codes do not.
            val newer = release != null && release.versionCode > BuildConfig.VERSION_CODE
            state.update {
                it.copy(
                    updateChecking = false, latestRelease = release, updateDialogVisible = newer, updateError = null,
                    operationMessage = if (manual && !newer) "已是最新版本" else it.operationMessage,
                )
            }
        }
    }

    fun dismissUpdateDialog() = state.update { it.copy(updateDialogVisible = false, updateError = null) }

    fun downloadUpdate() {
        // Needs a loaded release; progress from the download callback goes straight into
        // updateProgress.
        val release = state.value.latestRelease ?: return
        if (state.value.updateDownloading) return
        state.update { it.copy(updateDownloading = true, updateProgress = 0, updateError = null) }
        launchCatching({ error -> state.update { it.copy(updateDownloading = false, updateError = error) } }) {
            val path = repository.downloadAppRelease(release) { progress -> state.update { it.copy(updateProgress = progress) } }
            // The path stays in downloadedUpdatePath until one of the three handlers below clears
            // it.
            state.update { it.copy(updateDownloading = false, updateProgress = 100, downloadedUpdatePath = path) }
        }
    }

    fun logout() {
        // The remembered credentials survive logout; a captcha is fetched only if PROFILE is
        // showing.
        repository.logout()
        chatClient.disconnect()
        state.update { signedOut(it, "已退出登录") }
        if (state.value.selectedTab == MainTab.PROFILE) refreshCaptcha()
    }

    fun onInstallPermissionDenied() =
        state.update { it.copy(updateError = "需要允许安装未知应用才能更新", downloadedUpdatePath = null) }

    fun onUpdateInstallError(message: String) = state.update { it.copy(updateError = message, downloadedUpdatePath = null) }

    fun markUpdateInstallHandled() = state.update { it.copy(downloadedUpdatePath = null, updateError = null) }

    override fun onCleared() {
        // Stops the chat client when the ViewModel is destroyed.
        chatClient.shutdown()
    }
}
