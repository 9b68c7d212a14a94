/*
 * Keeps one STOMP-over-WebSocket session open to the chat backend, either for one room plus the
 * user's chat-list updates or for the updates alone. connect and connectUpdates both go through
 * connectInternal, which closes any previous socket, advances a generation counter, stores the
 * callbacks and opens a new socket. The listener sends CONNECT once the socket opens, and
 * handleFrame subscribes when CONNECTED arrives, then routes each MESSAGE frame to the room or
 * update callback. The generation counter, shared by every listener, lets events from replaced
 * sockets be dropped. The top-level JSONObject extensions turn frame bodies into ChatMessage,
 * ChatRoom and UserSummary models.
 */
package com.talretec.app.data.network

import com.talretec.app.BuildConfig
import com.talretec.app.data.model.ChatMessage
import com.talretec.app.data.model.ChatRoom
import com.talretec.app.data.model.UserSummary
import com.talretec.app.data.session.SessionStore
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit

class StompChatClient(
    private val sessionStore: SessionStore
) {
    /**
     * A read timeout of zero disables it, so an idle socket is not closed for lack of reads;
     * OkHttp's 20-second pings keep the link alive instead, which is why the STOMP heart-beat is
     * sent as 0,0.
     */
    private val client = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private var socket: WebSocket? = null
    private var roomId: Long? = null
    private var onMessage: ((ChatMessage) -> Unit)? = null
    private var onRoomUpdate: ((ChatRoom) -> Unit)? = null
    private var onState: ((ChatConnectionState) -> Unit)? = null
    private var onError: ((String) -> Unit)? = null
    /**
     * Raised by every connectInternal and disconnect; each listener captures the value current
     * when it is created and ignores callbacks once it differs. Example: from 0, connect's
     * disconnect makes it 1 and the new listener holds 2; a later disconnect makes it 3, silencing
     * that listener.
     */
    private var connectionGeneration = 0L

    fun connect(
        roomId: Long,
        onMessage: (ChatMessage) -> Unit,
        onRoomUpdate: (ChatRoom) -> Unit,
        onState: (ChatConnectionState) -> Unit,
        onError: (String) -> Unit
    ) {
        connectInternal(roomId, onMessage, onRoomUpdate, onState, onError)
    }

    fun connectUpdates(onRoomUpdate: (ChatRoom) -> Unit, onError: (String) -> Unit) {
        // A null room skips the room subscription in handleFrame, and the empty state callback
        // means state changes are not reported in this mode.
        connectInternal(null, null, onRoomUpdate, {}, onError)
    }

    @Synchronized
    private fun connectInternal(
        roomId: Long?,
        onMessage: ((ChatMessage) -> Unit)?,
        onRoomUpdate: (ChatRoom) -> Unit,
        onState: (ChatConnectionState) -> Unit,
        onError: (String) -> Unit
    ) {
        // Closing the old session first also advances the generation, and its DISCONNECTED goes to
        // the previous onState because the fields are not yet replaced.
        disconnect()
        val generation = connectionGeneration + 1
        connectionGeneration = generation
        // With no stored access token the error callback fires and the method returns before
        // storing the new room or callbacks and without opening a socket.
        val token = sessionStore.read()?.accessToken ?: run {
            onError("登录状态已失效")
            return
        }
        this.roomId = roomId
        this.onMessage = onMessage
        this.onRoomUpdate = onRoomUpdate
        this.onState = onState
        this.onError = onError
        // CONNECTING is reported before the socket exists; CONNECTED follows only after the
        // server's CONNECTED frame reaches handleFrame.
        onState(ChatConnectionState.CONNECTING)

        val request = Request.Builder().url(webSocketUrl()).build()
        socket = client.newWebSocket(
            request,
            // Events from a socket replaced by a newer connection are ignored via the generation check,
            // made under the client's lock so that no switch of room comes between it and the dispatch.
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (generation != connectionGeneration) return
                    // The STOMP handshake goes out only after the WebSocket opens, carrying the
                    // session token as a bearer Authorization header.
                    webSocket.send(
                        stompFrame(
                            command = "CONNECT",
                            headers = mapOf(
                                "accept-version" to "1.2",
                                "heart-beat" to "0,0",
                                "Authorization" to "Bearer $token"
                            )
                        )
                    )
                }

                override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(this@StompChatClient) {
                    if (generation != connectionGeneration) return
                    // One WebSocket text message may carry several NUL-terminated STOMP frames;
                    // splitting on NUL and dropping blank pieces, such as a trailing newline,
                    // yields each frame on its own.
                    text.split('\u0000')
                        .filter { it.isNotBlank() }
                        .forEach { frame -> handleFrame(webSocket, frame) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    if (generation != connectionGeneration) return
                    // Answering the server's close with the same code and reason completes the
                    // close handshake, after which onClosed reports DISCONNECTED.
                    webSocket.close(code, reason)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String): Unit = synchronized(this@StompChatClient) {
                    if (generation != connectionGeneration) return
                    this@StompChatClient.onState?.invoke(ChatConnectionState.DISCONNECTED)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?): Unit = synchronized(this@StompChatClient) {
                    if (generation != connectionGeneration) return
                    this@StompChatClient.onState?.invoke(ChatConnectionState.DISCONNECTED)
                    this@StompChatClient.onError?.invoke(t.message ?: "聊天连接已断开")
                }
            }
        )
    }

    fun sendMessage(content: String): Boolean {
        // Returns false with no room (an updates-only session or after disconnect) or no socket;
        // true only means OkHttp queued the frame, not that the server accepted it.
        val activeRoomId = roomId ?: return false
        val body = JSONObject().put("content", content).toString()
        val currentSocket = socket ?: return false
        // content-length must count UTF-8 bytes rather than characters, so each unescaped CJK
        // character in the body adds 3 to it instead of 1.
        val payload = body.toByteArray(Charsets.UTF_8)
        return currentSocket.send(
            stompFrame(
                command = "SEND",
                headers = mapOf(
                    "destination" to "/app/rooms/$activeRoomId/send",
                    "content-type" to "application/json",
                    "content-length" to payload.size.toString()
                ),
                body = body
            )
        )
    }

    @Synchronized
    fun disconnect() {
        // Advancing first makes the closing socket's listener ignore its own close and failure
        // callbacks, so the DISCONNECTED reported below is the only one for this session.
        connectionGeneration += 1
        // DISCONNECT carries a random receipt header, but the receipt is never awaited because the
        // socket is closed right after with the normal code 1000.
        socket?.send(
            stompFrame(
                command = "DISCONNECT",
                headers = mapOf("receipt" to UUID.randomUUID().toString())
            )
        )
        socket?.close(1000, "leaving room")
        socket = null
        roomId = null
        // Runs even when no socket was open, so every connect first reports DISCONNECTED to the
        // previous callback if one was set.
        onState?.invoke(ChatConnectionState.DISCONNECTED)
    }

    fun shutdown() {
        disconnect()
        // After the dispatcher's executor is shut down and pooled connections are evicted, this
        // client cannot dispatch new calls, so shutdown belongs at the end of the instance's life.
        client.dispatcher.executorService.shutdown()
        client.connectionPool.evictAll()
    }

    private fun handleFrame(webSocket: WebSocket, rawFrame: String) {
        val frame = rawFrame.trimStart('\u0000')
        // The command is the frame's first line; other commands, such as RECEIPT, match no branch
        // and are ignored.
        when (frame.lineSequence().firstOrNull().orEmpty()) {
            "CONNECTED" -> {
                // The chat-list queue is always subscribed and the room topic only when a room was
                // given, its id built from the room number: room 42 gives id room-42 on
                // /topic/rooms/42.
                webSocket.send(
                    stompFrame(
                        command = "SUBSCRIBE",
                        headers = mapOf(
                            "id" to "chat-updates",
                            "destination" to "/user/queue/chat-updates",
                            "ack" to "auto"
                        )
                    )
                )
                roomId?.let { currentRoomId ->
                    webSocket.send(
                        stompFrame(
                            command = "SUBSCRIBE",
                            headers = mapOf(
                                "id" to "room-$currentRoomId",
                                "destination" to "/topic/rooms/$currentRoomId",
                                "ack" to "auto"
                            )
                        )
                    )
                }
                onState?.invoke(ChatConnectionState.CONNECTED)
            }

            "MESSAGE" -> {
                // A frame with no blank line between headers and body yields a null body from
                // parseBody and is dropped without any callback.
                parseBody(frame)?.let { body ->
                    val destination = parseHeader(frame, "destination")
                    // Any destination containing chat-updates carries a room object under the room
                    // key; every other MESSAGE is read as a chat message, and a parse failure
                    // becomes an error callback.
                    if (destination?.contains("chat-updates") == true) {
                        runCatching { JSONObject(body).getJSONObject("room").toChatRoom() }
                            .onSuccess { onRoomUpdate?.invoke(it) }
                            .onFailure { onError?.invoke("收到无法解析的聊天列表更新") }
                    } else {
                        runCatching { JSONObject(body).toChatMessage() }
                            .onSuccess { onMessage?.invoke(it) }
                            .onFailure { onError?.invoke("收到无法解析的聊天消息") }
                    }
                }
            }

            "ERROR" -> {
                // An ERROR frame without a body passes an empty string to onError.
                onError?.invoke(parseBody(frame).orEmpty())
            }
        }
    }

    private fun parseBody(frame: String): String? {
        // CRLF separators are looked for before LF. Example: for "CONNECTED\nversion:1.2\n\n" plus
        // NUL, headerEnd is 21, the size is 2, and the body after trimming the NUL is empty.
        val headerEnd = frame.indexOf("\r\n\r\n").takeIf { it >= 0 }
            ?: frame.indexOf("\n\n").takeIf { it >= 0 }
            ?: return null
        // Checks which separator was found at headerEnd so the body starts right after it, four
        // characters for CRLF and two for LF.
        val delimiterSize = if (frame.startsWith("\r\n\r\n", headerEnd)) 4 else 2
        return frame.substring(headerEnd + delimiterSize).trimEnd('\u0000')
    }

    private fun parseHeader(frame: String, name: String): String? {
        // Only header lines are searched: the command line is skipped and scanning stops at the
        // first blank line; the value is everything after the first colon, untrimmed.
        return frame.lineSequence()
            .drop(1)
            .takeWhile { it.isNotBlank() }
            .firstOrNull { it.startsWith("$name:") }
            ?.substringAfter(':')
    }

    private fun stompFrame(
        command: String,
        headers: Map<String, String>,
        body: String = ""
    ): String {
        val builder = StringBuilder()
        builder.append(command).append('\n')
        headers.forEach { (key, value) -> builder.append(key).append(':').append(value).append('\n') }
        // The blank line ends the headers and the NUL ends the frame, as STOMP requires; header
        // keys and values are written exactly as given.
        builder.append('\n').append(body).append('\u0000')
        return builder.toString()
    }

    private fun webSocketUrl(): String {
        val base = BuildConfig.API_BASE_URL.trimEnd('/')
        return when {
            base.startsWith("https://") -> "wss://${base.removePrefix("https://")}/ws"
            base.startsWith("http://") -> "ws://${base.removePrefix("http://")}/ws"
            else -> "ws://$base/ws"
        }
    }
}

/**
 * A missing sender gives null, and a blank or missing createdAt becomes null; a missing id,
 * roomId, type or content throws JSONException, which handleFrame turns into an error callback.
 */
internal fun JSONObject.toChatMessage(): ChatMessage {
    return ChatMessage(
        id = getLong("id"),
        roomId = getLong("roomId"),
        type = getString("type"),
        sender = optJSONObject("sender")?.toUser(),
        content = getString("content"),
        createdAt = optString("createdAt").takeIf { it.isNotBlank() }
    )
}

/**
 * owner is required, while recipient and claimedBy may be absent; unreadCount defaults to 0 when
 * missing.
 */
internal fun JSONObject.toChatRoom(): ChatRoom {
    return ChatRoom(
        id = getLong("id"),
        type = getString("type"),
        itemId = nullableLong("itemId"),
        itemTitle = nullableString("itemTitle"),
        itemStatus = nullableString("itemStatus"),
        owner = getJSONObject("owner").toUser(),
        recipient = optJSONObject("recipient")?.toUser(),
        claimedBy = optJSONObject("claimedBy")?.toUser(),
        myRole = nullableString("myRole"),
        myStatus = nullableString("myStatus"),
        lastMessage = nullableString("lastMessage"),
        lastMessageType = nullableString("lastMessageType"),
        lastMessageAt = nullableString("lastMessageAt"),
        unreadCount = optLong("unreadCount", 0L),
        createdAt = nullableString("createdAt"),
        lastActivityAt = nullableString("lastActivityAt")
    )
}

internal fun JSONObject.toUser(): UserSummary {
    // role falls back to USER and enabled to true when those keys are missing.
    return UserSummary(
        id = getLong("id"),
        username = getString("username"),
        role = optString("role", "USER"),
        enabled = optBoolean("enabled", true),
        createdAt = optString("createdAt").takeIf { it.isNotBlank() }
    )
}

internal fun JSONObject.nullableString(key: String): String? {
    // Absent keys, JSON null and blank strings all map to null, so callers never see an empty
    // string here.
    return if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null
}

internal fun JSONObject.nullableLong(key: String): Long? {
    // Absent or JSON null gives null; a value that is present but not a number falls back to
    // optLong's default of 0.
    return if (has(key) && !isNull(key)) optLong(key) else null
}
