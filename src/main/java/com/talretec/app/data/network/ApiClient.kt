/*
 * Maps each server endpoint to a suspend function that builds the request, runs it on
 * Dispatchers.IO and parses the JSON reply into model classes by hand. Requests pass through
 * layers: get and send wrap call for JSON, call runs a request and returns the body text, and
 * execute adds the bearer token and retries once after a token refresh. checked turns any non-2xx
 * reply into an ApiException carrying the server's message, and missing required JSON fields throw
 * JSONException from getString or getLong. Item images and release packages are read through the
 * ContentResolver into multipart bodies, and downloads stream into the cache under a SHA-256
 * check.
 */
package com.talretec.app.data.network

import android.content.Context
import android.net.Uri
import com.talretec.app.BuildConfig
import com.talretec.app.data.model.AdminReport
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
import com.talretec.app.data.model.ItemImage
import com.talretec.app.data.model.ItemPage
import com.talretec.app.data.model.ReportResult
import com.talretec.app.data.model.UserPage
import com.talretec.app.data.model.UserSummary
import com.talretec.app.data.session.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest

/**
 * The app's HTTP API: JSON over OkHttp at BuildConfig.API_BASE_URL, with the stored access token
 * as bearer; a refused token is refreshed once with the refresh token before the call is retried.
 */
class ApiClient(
    private val context: Context,
    private val sessionStore: SessionStore
) {
    /**
     * A single default OkHttpClient serves every request, including token refresh and downloads.
     */
    private val client = OkHttpClient()
    /**
     * The trailing slash is trimmed so that base plus "/api/..." has exactly one slash.
     */
    private val baseUrl = BuildConfig.API_BASE_URL.trimEnd('/')

    suspend fun currentUser(): UserSummary = get("/api/auth/me").toUser()

    /**
     * The captcha request sends an empty JSON object; all four reply fields are required.
     */
    suspend fun createCaptcha(): CaptchaResponse = send("POST", "/api/auth/captcha", JSONObject()).let {
        CaptchaResponse(it.getString("captchaId"), it.getString("imageBase64"), it.getString("mimeType"), it.getLong("expiresInSeconds"))
    }

    suspend fun login(username: String, password: String, captchaId: String, captchaCode: String): AuthResponse =
        send("POST", "/api/auth/login", credentials(username, password, captchaId, captchaCode)).toAuth()

    suspend fun register(username: String, password: String, captchaId: String, captchaCode: String): AuthResponse =
        send("POST", "/api/auth/register", credentials(username, password, captchaId, captchaCode)).toAuth()

    suspend fun changeUsername(newUsername: String, currentPassword: String): AuthResponse =
        send("PUT", "/api/users/me/username", JSONObject().put("newUsername", newUsername).put("currentPassword", currentPassword)).toAuth()

    suspend fun changePassword(currentPassword: String, newPassword: String): AuthResponse =
        send("PUT", "/api/users/me/password", JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword)).toAuth()

    suspend fun deleteAccount(currentPassword: String) {
        send("POST", "/api/users/me/delete", JSONObject().put("currentPassword", currentPassword))
    }

    /**
     * Every filter is always sent and URL-encoded, so a space becomes '+' and a keyword containing
     * '&' cannot split the query.
     */
    suspend fun items(page: Int, filters: ItemFilters): ItemPage {
        val query = "page=$page&keyword=${encode(filters.keyword)}&city=${encode(filters.city)}" +
            "&district=${encode(filters.district)}&deliveryMethod=${encode(filters.deliveryMethod)}"
        return get("/api/items?$query").toItemPage()
    }

    /**
     * Has no page parameter, so only what this one request returns is loaded.
     */
    suspend fun myItems(): ItemPage = get("/api/items/mine").toItemPage()

    /**
     * Uses call directly because the body is multipart, not JSON.
     */
    suspend fun createItem(form: ItemFormData, images: List<Uri>): Item =
        JSONObject(call("POST", "/api/items", itemBody(form, images))).toItem()

    suspend fun updateItem(itemId: Long, form: ItemFormData, images: List<Uri>): Item =
        JSONObject(call("PUT", "/api/items/$itemId", itemBody(form, images))).toItem()

    /**
     * The reply body is read and discarded.
     */
    suspend fun deleteItem(itemId: Long) {
        call("DELETE", "/api/items/$itemId", null)
    }

    suspend fun offShelfItem(itemId: Long): Item = send("POST", "/api/items/$itemId/off-shelf", JSONObject()).toItem()

    suspend fun restoreItem(itemId: Long): Item = send("POST", "/api/items/$itemId/restore", JSONObject()).toItem()

    suspend fun joinItemChat(itemId: Long): ChatRoom = send("POST", "/api/items/$itemId/chat", JSONObject()).toChatRoom()

    suspend fun claimItem(itemId: Long, userId: Long): ClaimResult =
        send("POST", "/api/items/$itemId/claim", JSONObject().put("userId", userId)).let {
            // The claim reply carries both the updated item and the private room opened with the
            // new holder.
            ClaimResult(it.getJSONObject("item").toItem(), it.getJSONObject("privateRoom").toChatRoom())
        }

    suspend fun unclaimItem(itemId: Long): Item = send("POST", "/api/items/$itemId/unclaim", JSONObject()).toItem()

    suspend fun chatRooms(page: Int): ChatRoomPage = get("/api/chat/rooms?page=$page").let {
        ChatRoomPage(
            it.getJSONArray("content").map { room -> room.toChatRoom() }, it.getInt("page"), it.getInt("size"),
            it.getLong("totalElements"), it.getInt("totalPages"), it.getBoolean("first"), it.getBoolean("last")
        )
    }

    suspend fun chatUnreadCount(): Long = get("/api/chat/unread-count").getLong("count")

    suspend fun chatRoom(roomId: Long): ChatRoom = get("/api/chat/rooms/$roomId").toChatRoom()

    suspend fun markChatRoomRead(roomId: Long): ChatRoom = send("POST", "/api/chat/rooms/$roomId/read", JSONObject()).toChatRoom()

    /**
     * Only content and totalElements are read from the messages page.
     */
    suspend fun chatMessages(roomId: Long, page: Int): ChatMessagePage = get("/api/chat/rooms/$roomId/messages?page=$page").let {
        ChatMessagePage(it.getJSONArray("content").map { message -> message.toChatMessage() }, it.getLong("totalElements"))
    }

    suspend fun chatMembers(roomId: Long): List<ChatMember> =
        JSONArray(call("GET", "/api/chat/rooms/$roomId/members", null)).map {
            ChatMember(it.getJSONObject("user").toUser(), it.getString("role"), it.getString("status"), it.nullableString("joinedAt"))
        }

    suspend fun kickMember(roomId: Long, userId: Long): ChatRoom =
        send("POST", "/api/chat/rooms/$roomId/members/$userId/kick", JSONObject()).toChatRoom()

    suspend fun reportItem(itemId: Long, reason: String): ReportResult =
        send("POST", "/api/items/$itemId/reports", JSONObject().put("reason", reason)).let {
            ReportResult(it.getLong("itemId"), it.getLong("reportCount"), it.getString("status"))
        }

    suspend fun adminStats(): AdminStats = get("/api/admin/stats").let {
        AdminStats(
            it.getLong("userCount"), it.getLong("adminCount"), it.getLong("availableItemCount"),
            it.getLong("claimedItemCount"), it.getLong("offShelfItemCount"), it.getLong("reportCount")
        )
    }

    suspend fun adminUsers(page: Int): UserPage = get("/api/admin/users?page=$page").let {
        UserPage(it.getJSONArray("content").map { user -> user.toUser() }, it.getInt("page"), it.getInt("totalPages"), it.getBoolean("last"))
    }

    suspend fun adminItems(page: Int): ItemPage = get("/api/admin/items?page=$page").toItemPage()

    suspend fun adminReports(page: Int): AdminReportPage = get("/api/admin/reports?page=$page").let {
        AdminReportPage(
            it.getJSONArray("content").map { report ->
                AdminReport(
                    report.getLong("id"), report.getLong("itemId"), report.getString("itemTitle"), report.getString("itemStatus"),
                    report.getJSONObject("reporter").toUser(), report.getString("reason"), report.nullableString("createdAt")
                )
            },
            it.getInt("page"), it.getInt("totalPages"), it.getBoolean("last")
        )
    }

    suspend fun adminSetUserEnabled(userId: Long, enabled: Boolean): UserSummary =
        send("PUT", "/api/admin/users/$userId/enabled", JSONObject().put("enabled", enabled)).toUser()

    suspend fun adminSetUserRole(userId: Long, role: String): UserSummary =
        send("PUT", "/api/admin/users/$userId/role", JSONObject().put("role", role)).toUser()

    suspend fun adminResetUserPassword(userId: Long, newPassword: String) {
        send("PUT", "/api/admin/users/$userId/password", JSONObject().put("newPassword", newPassword))
    }

    suspend fun adminOffShelfItem(itemId: Long, reason: String): Item =
        send("POST", "/api/admin/items/$itemId/off-shelf", JSONObject().put("reason", reason)).toItem()

    suspend fun adminRestoreItem(itemId: Long): Item = send("POST", "/api/admin/items/$itemId/restore", JSONObject()).toItem()

    suspend fun adminDeleteItem(itemId: Long) {
        call("DELETE", "/api/admin/items/$itemId", null)
    }

    suspend fun adminDismissReport(reportId: Long) {
        send("POST", "/api/admin/reports/$reportId/dismiss", JSONObject())
    }

    /** The server answers 204 while no release was published. */
    suspend fun latestAppRelease(): AppRelease? =
        call("GET", "/api/app/releases/latest", null).takeIf { it.isNotBlank() }?.let { JSONObject(it).toRelease() }

    suspend fun adminPublishAppRelease(
        versionCode: Long,
        versionName: String,
        changelog: String,
        forceUpdate: Boolean,
        apk: Uri
    ): AppRelease {
        // The whole package is read into memory before it is uploaded.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("versionCode", versionCode.toString())
            .addFormDataPart("versionName", versionName)
            .addFormDataPart("changelog", changelog)
            .addFormDataPart("forceUpdate", forceUpdate.toString())
            .addFormDataPart("apk", "app.apk", read(apk).toRequestBody(APK))
            .build()
        return JSONObject(call("POST", "/api/admin/releases", body)).toRelease()
    }

    /**
     * Streams the package into the cache's updates folder (served by the FileProvider), reporting
     * 0..100, and keeps it only when its sha256 matches the release.
     */
    suspend fun downloadAppRelease(release: AppRelease, onProgress: (Int) -> Unit): String = withContext(Dispatchers.IO) {
        // The file name includes versionCode, so downloading the same release again overwrites the
        // earlier file.
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "update-${release.versionCode}.apk")
        val digest = MessageDigest.getInstance("SHA-256")
        // Goes through execute, so the download gets the bearer token and the one refresh, and an
        // error status throws before any bytes are written.
        execute(Request.Builder().url(url(release.downloadUrl)).get()).use { response ->
            val body = response.body!!
            // The total comes from Content-Length if positive, otherwise from the release's
            // fileSize; if both are 0 or less, no progress is reported in between.
            val total = body.contentLength().takeIf { it > 0 } ?: release.fileSize
            var done = 0L
            onProgress(0)
            file.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer).takeIf { it >= 0 } ?: break
                        out.write(buffer, 0, count)
                        // The hash is fed exactly the bytes written, so it covers the file as
                        // saved.
                        digest.update(buffer, 0, count)
                        done += count
                        // For example, 3,000,000 of 12,000,000 bytes gives 25. The product is a
                        // Long, so large files do not overflow, and the value is capped at 100 if
                        // more bytes arrive than expected.
                        if (total > 0) onProgress((done * 100 / total).toInt().coerceAtMost(100))
                    }
                }
            }
        }
        // Lower-case hex digest, compared without regard to case.
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        if (!sha256.equals(release.sha256, ignoreCase = true)) {
            file.delete()
            // Status 0 marks an error raised on the device, as read also uses.
            throw ApiException(0, "安装包校验失败，请重新下载")
        }
        // 100 is reported again after the check, which covers a total that was never known.
        onProgress(100)
        file.absolutePath
    }

    private fun credentials(username: String, password: String, captchaId: String, captchaCode: String) = JSONObject()
        .put("username", username).put("password", password).put("captchaId", captchaId).put("captchaCode", captchaCode)

    private fun itemBody(form: ItemFormData, images: List<Uri>): RequestBody {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("title", form.title)
            .addFormDataPart("description", form.description)
            .addFormDataPart("city", form.city)
            .addFormDataPart("district", form.district)
            .addFormDataPart("deliveryMethod", form.deliveryMethod)
            .addFormDataPart("deliveryNote", form.deliveryNote)
            .addFormDataPart("imageOrder", JSONArray(form.imageOrder).toString())
        images.forEachIndexed { index, uri ->
            val type = context.contentResolver.getType(uri) ?: "image/jpeg"
            builder.addFormDataPart("images", "image-$index", read(uri).toRequestBody(type.toMediaType()))
        }
        return builder.build()
    }

    private fun read(uri: Uri): ByteArray =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw ApiException(0, "无法读取文件")

    private suspend fun get(path: String): JSONObject = JSONObject(call("GET", path, null))

    private suspend fun send(method: String, path: String, json: JSONObject): JSONObject =
        JSONObject(call(method, path, json.toString().toRequestBody(JSON)).ifBlank { "{}" })

    private suspend fun call(method: String, path: String, body: RequestBody?): String = withContext(Dispatchers.IO) {
        // Runs on Dispatchers.IO because execute blocks; the body is read in full inside use, so
        // the response is always closed.
        execute(Request.Builder().url(url(path)).method(method, body)).use { it.body!!.string() }
    }

    /** Runs the request with the bearer token; a 401 refreshes the tokens once and retries. */
    private fun execute(builder: Request.Builder): Response {
        // The session is read fresh on every call, so tokens saved by an earlier refresh are used.
        val session = sessionStore.read()
        val response = client.newCall(authorized(builder, session?.accessToken)).execute()
        // Refresh is tried only with a stored session; without one, the 401 reaches checked and
        // throws.
        if (response.code == 401 && session != null) {
            // The refused response is closed before new calls are made.
            response.close()
            val refresh = Request.Builder().url(url("/api/auth/refresh"))
                .post(JSONObject().put("refreshToken", session.refreshToken).toString().toRequestBody(JSON))
            // If the refresh itself fails, checked throws and the original call is not retried.
            val tokens = JSONObject(checked(client.newCall(refresh.build()).execute()).use { it.body!!.string() })
            sessionStore.saveTokens(tokens.getString("accessToken"), tokens.getString("refreshToken"))
            // Retried once with the same builder; header() replaces the old Authorization value
            // instead of adding a second one. A second 401 throws from checked.
            return checked(client.newCall(authorized(builder, tokens.getString("accessToken"))).execute())
        }
        return checked(response)
    }

    /**
     * With no token, the request goes out without an Authorization header.
     */
    private fun authorized(builder: Request.Builder, token: String?): Request =
        (if (token != null) builder.header("Authorization", "Bearer $token") else builder).build()

    private fun checked(response: Response): Response {
        if (response.isSuccessful) return response
        // The error body is read and the response closed. The message is the JSON "message" field,
        // or a fallback text that includes the status code.
        val text = response.use { it.body?.string().orEmpty() }
        val message = runCatching { JSONObject(text).getString("message") }.getOrNull() ?: "请求失败（${response.code}）"
        throw ApiException(response.code, message)
    }

    /**
     * Absolute URLs, such as a release's downloadUrl starting with http or https, are used as they
     * are; other paths get the base URL prepended.
     */
    private fun url(path: String) = (if (path.startsWith("http")) path else baseUrl + path).toHttpUrl()

    private fun encode(value: String) = java.net.URLEncoder.encode(value, "UTF-8")

    private fun JSONObject.toAuth() =
        AuthResponse(getString("accessToken"), getString("refreshToken"), getJSONObject("user").toUser())

    private fun JSONObject.toItemPage() = ItemPage(
        getJSONArray("content").map { it.toItem() }, getInt("page"), getInt("size"), getLong("totalElements"),
        getInt("totalPages"), getBoolean("first"), getBoolean("last")
    )

    /**
     * claimedBy may be missing or null, in which case optJSONObject gives null; reportCount
     * defaults to 0.
     */
    private fun JSONObject.toItem() = Item(
        id = getLong("id"),
        title = getString("title"),
        description = getString("description"),
        status = getString("status"),
        offShelfReason = nullableString("offShelfReason"),
        city = getString("city"),
        district = nullableString("district"),
        deliveryMethod = getString("deliveryMethod"),
        deliveryNote = nullableString("deliveryNote"),
        owner = getJSONObject("owner").toUser(),
        claimedBy = optJSONObject("claimedBy")?.toUser(),
        images = getJSONArray("images").map {
            ItemImage(it.getLong("id"), it.getString("url"), it.getString("thumbnailUrl"), it.getInt("sortOrder"))
        },
        reportCount = optLong("reportCount", 0L),
        createdAt = nullableString("createdAt")
    )

    private fun JSONObject.toRelease() = AppRelease(
        getLong("id"), getLong("versionCode"), getString("versionName"), getString("changelog"), getBoolean("forceUpdate"),
        getString("downloadUrl"), getLong("fileSize"), getString("sha256"), nullableString("publishedAt")
    )

    /**
     * Local map over a JSONArray, which is not a Kotlin Iterable; every element must be an object
     * or getJSONObject throws.
     */
    private fun <T> JSONArray.map(transform: (JSONObject) -> T): List<T> = List(length()) { transform(getJSONObject(it)) }

    private companion object {
        /**
         * Media types for JSON bodies and for the uploaded package part.
         */
        val JSON = "application/json; charset=utf-8".toMediaType()
        val APK = "application/vnd.android.package-archive".toMediaType()
    }
}
