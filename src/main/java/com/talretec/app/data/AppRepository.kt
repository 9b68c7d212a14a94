/*
 * Gathers the app's server operations behind one class, where each call forwards to ApiClient and
 * account calls also touch the session kept in SessionStore. Login, register, username change and
 * password change save the returned AuthResponse before handing it back. storedUser reads only
 * local storage, while every other call is a suspend network request, and any exception from
 * ApiClient reaches the caller unchanged because nothing here catches it. deleteAccount clears all
 * stored data only after the server call returns, whereas logout clears the session without any
 * request.
 */
package com.talretec.app.data

import android.net.Uri

import com.talretec.app.data.model.AdminReportPage
import com.talretec.app.data.model.AdminStats
import com.talretec.app.data.model.AppRelease
import com.talretec.app.data.model.AuthResponse
import com.talretec.app.data.model.CaptchaResponse
import com.talretec.app.data.model.ChatMember
import com.talretec.app.data.model.ChatMessagePage
import com.talretec.app.data.model.ChatRoom
import com.talretec.app.data.model.ChatRoomPage
import com.talretec.app.data.model.ClaimResult
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.ItemFilters
import com.talretec.app.data.model.ItemFormData
import com.talretec.app.data.model.ItemPage
import com.talretec.app.data.model.ReportResult
import com.talretec.app.data.model.UserPage
import com.talretec.app.data.model.UserSummary
import com.talretec.app.data.network.ApiClient
import com.talretec.app.data.session.SessionStore

/**
 * Holds no state of its own beyond these two collaborators, so one instance can serve every screen
 * that shares them.
 */
class AppRepository(
    private val apiClient: ApiClient,
    private val sessionStore: SessionStore
) {
    /**
     * This needs no network access. It yields null when sessionStore.read() returns null.
     */
    fun storedUser(): UserSummary? = sessionStore.read()?.user

    /**
     * Asks the server for the current user; unlike login, the result is not saved to the session.
     */
    suspend fun restoreUser(): UserSummary = apiClient.currentUser()

    suspend fun captcha(): CaptchaResponse = apiClient.createCaptcha()

    /**
     * also(sessionStore::save) persists the response and then returns it unchanged. If the API
     * call throws, save never runs and the earlier session stays.
     */
    suspend fun login(username: String, password: String, captchaId: String, captchaCode: String): AuthResponse {
        return apiClient.login(username, password, captchaId, captchaCode).also(sessionStore::save)
    }

    suspend fun register(username: String, password: String, captchaId: String, captchaCode: String): AuthResponse {
        return apiClient.register(username, password, captchaId, captchaCode).also(sessionStore::save)
    }

    /**
     * The AuthResponse returned after the change replaces the saved session, exactly as login
     * does.
     */
    suspend fun changeUsername(newUsername: String, currentPassword: String): AuthResponse {
        return apiClient.changeUsername(newUsername, currentPassword).also(sessionStore::save)
    }

    suspend fun changePassword(currentPassword: String, newPassword: String): AuthResponse {
        return apiClient.changePassword(currentPassword, newPassword).also(sessionStore::save)
    }

    /**
     * Order matters: clearAll runs only if deleteAccount returns normally, so a failed request
     * leaves stored data intact. This uses clearAll, not the clear that logout uses.
     */
    suspend fun deleteAccount(currentPassword: String) {
        apiClient.deleteAccount(currentPassword)
        sessionStore.clearAll()
    }

    /**
     * With no arguments, this asks for page 1 using a default ItemFilters.
     */
    suspend fun items(page: Int = 1, filters: ItemFilters = ItemFilters()): ItemPage = apiClient.items(page, filters = filters)

    suspend fun myItems(): ItemPage = apiClient.myItems()

    /**
     * The image Uris go straight to ApiClient; they are neither read nor checked here.
     */
    suspend fun createItem(form: ItemFormData, images: List<Uri>): Item = apiClient.createItem(form, images)

    suspend fun updateItem(itemId: Long, form: ItemFormData, images: List<Uri>): Item {
        return apiClient.updateItem(itemId, form, images)
    }

    suspend fun deleteItem(itemId: Long) {
        apiClient.deleteItem(itemId)
    }

    /**
     * Returns the Item as the server reports it after the change, as restoreItem does.
     */
    suspend fun offShelfItem(itemId: Long): Item = apiClient.offShelfItem(itemId)

    suspend fun restoreItem(itemId: Long): Item = apiClient.restoreItem(itemId)

    suspend fun joinItemChat(itemId: Long): ChatRoom = apiClient.joinItemChat(itemId)

    /**
     * Unlike unclaimItem, this yields a ClaimResult rather than an Item.
     */
    suspend fun claimItem(itemId: Long, userId: Long): ClaimResult {
        return apiClient.claimItem(itemId, userId)
    }

    suspend fun unclaimItem(itemId: Long): Item = apiClient.unclaimItem(itemId)

    /**
     * Pagination defaults to page 1, matching items and chatMessages.
     */
    suspend fun chatRooms(page: Int = 1): ChatRoomPage = apiClient.chatRooms(page)

    suspend fun chatUnreadCount(): Long = apiClient.chatUnreadCount()

    suspend fun chatRoom(roomId: Long): ChatRoom = apiClient.chatRoom(roomId)

    /**
     * Returns the room as the server reports it after marking it read.
     */
    suspend fun markChatRoomRead(roomId: Long): ChatRoom = apiClient.markChatRoomRead(roomId)

    suspend fun chatMessages(roomId: Long, page: Int = 1): ChatMessagePage {
        return apiClient.chatMessages(roomId, page)
    }

    suspend fun chatMembers(roomId: Long): List<ChatMember> {
        return apiClient.chatMembers(roomId)
    }

    /**
     * Returns the room as it stands after the member is removed.
     */
    suspend fun kickMember(roomId: Long, userId: Long): ChatRoom {
        return apiClient.kickMember(roomId, userId)
    }

    suspend fun reportItem(itemId: Long, reason: String): ReportResult {
        return apiClient.reportItem(itemId, reason)
    }

    /**
     * The admin calls below add no checks of their own, so any permission handling comes from
     * ApiClient or the server.
     */
    suspend fun adminStats(): AdminStats = apiClient.adminStats()

    suspend fun adminUsers(page: Int): UserPage = apiClient.adminUsers(page)

    suspend fun adminItems(page: Int): ItemPage = apiClient.adminItems(page)

    suspend fun adminReports(page: Int): AdminReportPage = apiClient.adminReports(page)

    suspend fun adminSetUserEnabled(userId: Long, enabled: Boolean): UserSummary {
        return apiClient.adminSetUserEnabled(userId, enabled)
    }

    suspend fun adminSetUserRole(userId: Long, role: String): UserSummary {
        return apiClient.adminSetUserRole(userId, role)
    }

    /**
     * Returns nothing; the new password is sent as given and is never written to the session.
     */
    suspend fun adminResetUserPassword(userId: Long, newPassword: String) {
        apiClient.adminResetUserPassword(userId, newPassword)
    }

    suspend fun adminOffShelfItem(itemId: Long, reason: String): Item {
        return apiClient.adminOffShelfItem(itemId, reason)
    }

    suspend fun adminRestoreItem(itemId: Long): Item = apiClient.adminRestoreItem(itemId)

    suspend fun adminDeleteItem(itemId: Long) {
        apiClient.adminDeleteItem(itemId)
    }

    suspend fun adminDismissReport(reportId: Long) {
        apiClient.adminDismissReport(reportId)
    }

    /**
     * The result is nullable, so callers must handle the case where no release is returned.
     */
    suspend fun latestAppRelease(): AppRelease? = apiClient.latestAppRelease()

    /**
     * onProgress and the returned String are passed through from ApiClient without change.
     */
    suspend fun downloadAppRelease(
        release: AppRelease,
        onProgress: (Int) -> Unit
    ): String = apiClient.downloadAppRelease(release, onProgress)

    /**
     * Arguments are forwarded by name, so reordering ApiClient's parameters cannot silently swap
     * versionCode, the text fields or forceUpdate.
     */
    suspend fun adminPublishAppRelease(
        versionCode: Long,
        versionName: String,
        changelog: String,
        forceUpdate: Boolean,
        apk: Uri
    ): AppRelease = apiClient.adminPublishAppRelease(
        versionCode = versionCode,
        versionName = versionName,
        changelog = changelog,
        forceUpdate = forceUpdate,
        apk = apk
    )

    /**
     * Local only: the server is not contacted, and this uses clear rather than the clearAll that
     * deleteAccount calls.
     */
    fun logout() {
        sessionStore.clear()
    }
}
