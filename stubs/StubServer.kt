// A stand-in for the app's own server, which can't be had here: accounts and tokens, captchas,
// items with images, reports, item group chats and private chats (REST and STOMP over WebSocket),
// admin actions and app releases, all in memory. Not the real server; README names it.
package stubs

import com.talretec.app.BuildConfig
import okhttp3.MultipartReader
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

class HttpError(val status: Int, override val message: String) : Exception(message)

/**
 * Listens on the host and port of BuildConfig.API_BASE_URL. The admin account comes from the
 * system properties stub.admin.username and stub.admin.password (default admin / admin123).
 */
class StubServer(
    private val pageSize: Int = 20,
    private val accessTokenSeconds: Long = 3600,
    private val reportThreshold: Int = 3,
) {
    private class User(val id: Long, var username: String, var password: String, var role: String, var enabled: Boolean, val createdAt: String)
    private class Image(val id: Long, val bytes: ByteArray, val type: String)
    private class Item(
        val id: Long, val owner: User, var title: String, var description: String, var city: String, var district: String,
        var deliveryMethod: String, var deliveryNote: String, var images: List<Image>, val createdAt: String,
    ) {
        var status = "AVAILABLE"
        var offShelfReason: String? = null
        var claimedBy: User? = null
        val reporters = mutableSetOf<Long>()
    }
    private class Member(val user: User, val role: String, val joinedAt: String) {
        var status = "ACTIVE"
        var lastRead = 0L
    }
    private class Room(val id: Long, val type: String, val item: Item, val owner: User, val recipient: User?, val createdAt: String) {
        val members = linkedMapOf<Long, Member>()
        var lastActivityAt = createdAt
    }
    private class Message(val id: Long, val room: Room, val type: String, val sender: User?, val content: String, val createdAt: String)
    private class Report(val id: Long, val item: Item, val reporter: User, val reason: String, val createdAt: String)
    private class Release(
        val id: Long, val versionCode: Long, val versionName: String, val changelog: String, val forceUpdate: Boolean,
        val bytes: ByteArray, val sha256: String, val publishedAt: String,
    )
    private class Captcha(val code: String, val expiresAt: Long)
    private class Session(val user: User, val expiresAt: Long)
    private class Subscriber(val socket: WebSocket, var user: User? = null, val destinations: MutableMap<String, String> = mutableMapOf())

    private var nextId = 1L
    private val users = mutableListOf<User>()
    private val items = mutableListOf<Item>()
    private val rooms = mutableListOf<Room>()
    private val messages = mutableListOf<Message>()
    private val reports = mutableListOf<Report>()
    private val releases = mutableListOf<Release>()
    private val captchas = mutableMapOf<String, Captcha>()
    private val accessTokens = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, User>()
    private val subscribers = mutableListOf<Subscriber>()
    private val server = MockWebServer()

    init {
        users += User(
            nextId++, System.getProperty("stub.admin.username", "admin"),
            hash(System.getProperty("stub.admin.password", "admin123")), "ADMIN", true, now()
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@StubServer) { answer(request) }
        }
    }

    val adminName: String get() = users.first().username

    fun start() {
        val url = URI(BuildConfig.API_BASE_URL)
        server.start(InetAddress.getByName(url.host), url.port)
    }

    fun shutdown() {
        dropConnections()
        server.shutdown()
    }

    /** Closes every chat link, as a restart or a lost network does. */
    fun dropConnections() = synchronized(this) { subscribers.toList().forEach { it.socket.close(1001, null) } }

    /** What the captcha image shows; a test reads it as a person reads the picture. */
    fun captchaCode(captchaId: String): String? = synchronized(this) { captchas[captchaId]?.code }

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(stompListener())
        return try {
            route(request, request.method!!, path.trimEnd('/').split('/').drop(1))
        } catch (error: HttpError) {
            json(JSONObject().put("message", error.message), error.status)
        } catch (error: Exception) {
            json(JSONObject().put("message", "请求无效：${error.message}"), 400)
        }
    }

    private fun route(request: RecordedRequest, method: String, p: List<String>): MockResponse {
        // Multipart bodies are read by their own endpoints; here they count as no JSON.
        val body by lazy { request.body.clone().readUtf8().let { runCatching { JSONObject(it) }.getOrDefault(JSONObject()) } }
        val me by lazy { authenticate(request) }
        fun id(index: Int) = p[index].toLong()
        return when {
            p.size == 2 && p[0] == "images" -> images(id(1)).let { MockResponse().setHeader("Content-Type", it.type).setBody(Buffer().write(it.bytes)) }
            p.size == 3 && p[0] == "images" -> images(id(1)).let { MockResponse().setHeader("Content-Type", it.type).setBody(Buffer().write(it.bytes)) }
            p.getOrNull(0) != "api" -> throw HttpError(404, "未找到")
            method == "POST" && p == listOf("api", "auth", "captcha") -> json(newCaptcha())
            method == "POST" && p == listOf("api", "auth", "login") -> json(login(body))
            method == "POST" && p == listOf("api", "auth", "register") -> json(register(body))
            method == "POST" && p == listOf("api", "auth", "refresh") -> json(refresh(body))
            method == "GET" && p == listOf("api", "auth", "me") -> json(userJson(me))
            method == "PUT" && p == listOf("api", "users", "me", "username") -> json(changeUsername(me, body))
            method == "PUT" && p == listOf("api", "users", "me", "password") -> json(changePassword(me, body))
            method == "POST" && p == listOf("api", "users", "me", "delete") -> deleteAccount(me, body).let { MockResponse().setResponseCode(204) }
            method == "GET" && p == listOf("api", "items") -> json(publicItems(request))
            method == "GET" && p == listOf("api", "items", "mine") -> json(page(items.filter { it.owner == me }.reversed(), 1) { itemJson(it) })
            method == "POST" && p == listOf("api", "items") -> json(itemJson(saveItem(me, null, request)))
            p.size == 3 && p[1] == "items" && method == "PUT" -> json(itemJson(saveItem(me, owned(me, id(2)), request)))
            p.size == 3 && p[1] == "items" && method == "DELETE" -> deleteItem(owned(me, id(2))).let { MockResponse().setResponseCode(204) }
            p.size == 4 && p[1] == "items" -> itemAction(me, id(2), p[3], body)
            p.size >= 3 && p[1] == "chat" -> chat(me, method, p, request, body)
            p.size >= 3 && p[1] == "admin" -> admin(me.also { if (it.role != "ADMIN") throw HttpError(403, "需要管理员权限") }, method, p, request, body)
            method == "GET" && p == listOf("api", "app", "releases", "latest") ->
                releases.maxByOrNull { it.versionCode }?.let { json(releaseJson(it)) } ?: MockResponse().setResponseCode(204)
            method == "GET" && p.size == 5 && p[2] == "releases" && p[4] == "download" -> releases.firstOrNull { it.id == id(3) }
                ?.let { MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive").setBody(Buffer().write(it.bytes)) }
                ?: throw HttpError(404, "安装包不存在")
            else -> throw HttpError(404, "未找到")
        }
    }

    // --- accounts

    private fun newCaptcha(): JSONObject {
        val code = (1..4).map { (0..9).random() }.joinToString("")
        val id = UUID.randomUUID().toString()
        captchas[id] = Captcha(code, System.currentTimeMillis() + 120_000)
        return JSONObject().put("captchaId", id).put("imageBase64", Base64.getEncoder().encodeToString(captchaPng(code)))
            .put("mimeType", "image/png").put("expiresInSeconds", 120)
    }

    private fun checkCaptcha(body: JSONObject) {
        // Single use: the captcha is gone whether the code was right or not.
        val captcha = captchas.remove(body.optString("captchaId"))
        if (captcha == null || captcha.expiresAt < System.currentTimeMillis()) throw HttpError(400, "验证码已过期，请刷新")
        if (captcha.code != body.optString("captchaCode").trim()) throw HttpError(400, "验证码错误")
    }

    private fun login(body: JSONObject): JSONObject {
        checkCaptcha(body)
        val user = users.firstOrNull { it.username == body.getString("username") && it.password == hash(body.getString("password")) }
            ?: throw HttpError(401, "用户名或密码错误")
        if (!user.enabled) throw HttpError(403, "账号已被禁用")
        return tokens(user)
    }

    private fun register(body: JSONObject): JSONObject {
        checkCaptcha(body)
        val username = validName(body.getString("username"))
        val user = User(nextId++, username, hash(validPassword(body.getString("password"))), "USER", true, now())
        users += user
        return tokens(user)
    }

    private fun refresh(body: JSONObject): JSONObject {
        val user = refreshTokens.remove(body.optString("refreshToken"))?.takeIf { it.enabled && it in users }
            ?: throw HttpError(401, "登录已过期，请重新登录")
        return tokens(user)
    }

    private fun changeUsername(me: User, body: JSONObject): JSONObject {
        checkPassword(me, body)
        me.username = validName(body.getString("newUsername"))
        return tokens(me)
    }

    private fun changePassword(me: User, body: JSONObject): JSONObject {
        checkPassword(me, body)
        me.password = hash(validPassword(body.getString("newPassword")))
        return tokens(me)
    }

    private fun deleteAccount(me: User, body: JSONObject) {
        checkPassword(me, body)
        items.filter { it.owner == me }.forEach { deleteItem(it) }
        rooms.forEach { it.members.remove(me.id) }
        users -= me
        accessTokens.values.removeAll { it.user == me }
        refreshTokens.values.removeAll { it == me }
    }

    private fun checkPassword(me: User, body: JSONObject) {
        if (me.password != hash(body.getString("currentPassword"))) throw HttpError(400, "当前密码错误")
    }

    private fun validName(name: String): String {
        if (name.trim().length !in 2..30) throw HttpError(400, "用户名需为 2-30 个字符")
        if (users.any { it.username == name.trim() }) throw HttpError(409, "用户名已被使用")
        return name.trim()
    }

    private fun validPassword(password: String) = password.also { if (it.length < 6) throw HttpError(400, "密码至少 6 位") }

    private fun tokens(user: User): JSONObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Session(user, System.currentTimeMillis() + accessTokenSeconds * 1000)
        refreshTokens[refresh] = user
        return JSONObject().put("accessToken", access).put("refreshToken", refresh).put("user", userJson(user))
    }

    private fun userFor(token: String?): User? {
        val session = accessTokens[token ?: return null] ?: return null
        return session.user.takeIf { session.expiresAt > System.currentTimeMillis() && it.enabled && it in users }
    }

    private fun authenticate(request: RecordedRequest): User =
        userFor(request.getHeader("Authorization")?.removePrefix("Bearer ")) ?: throw HttpError(401, "请先登录")

    // --- items

    private fun publicItems(request: RecordedRequest): JSONObject {
        val url = request.requestUrl!!
        fun filter(name: String) = url.queryParameter(name).orEmpty().trim()
        val found = items.filter { item ->
            item.status == "AVAILABLE" &&
                (filter("keyword").isEmpty() || item.title.contains(filter("keyword"), true) || item.description.contains(filter("keyword"), true)) &&
                (filter("city").isEmpty() || item.city == filter("city")) &&
                (filter("district").isEmpty() || item.district == filter("district")) &&
                (filter("deliveryMethod").isEmpty() || item.deliveryMethod == filter("deliveryMethod"))
        }.reversed()
        return page(found, url.queryParameter("page")?.toInt() ?: 1) { itemJson(it) }
    }

    private fun saveItem(me: User, existing: Item?, request: RecordedRequest): Item {
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        val fields = mutableMapOf<String, String>()
        val uploads = mutableListOf<Image>()
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
                if (name == "images") uploads += Image(nextId++, part.body.readByteArray(), part.headers["Content-Type"] ?: "image/png")
                else fields[name] = part.body.readUtf8()
            }
        }
        val title = fields["title"].orEmpty().trim()
        if (title.isEmpty() || fields["description"].isNullOrBlank() || fields["city"].isNullOrBlank()) throw HttpError(400, "请填写标题、描述和城市")
        val order = JSONArray(fields["imageOrder"] ?: "[]").let { array -> List(array.length()) { array.getString(it) } }
        val images = if (order.isEmpty()) uploads else order.map { ref ->
            when {
                ref.startsWith("existing:") -> existing?.images?.firstOrNull { it.id == ref.substringAfter(':').toLong() }
                else -> uploads.getOrNull(ref.substringAfter(':').toInt())
            } ?: throw HttpError(400, "图片顺序无效：$ref")
        }
        if (images.isEmpty() || images.size > 9) throw HttpError(400, "请上传 1-9 张图片")
        val item = existing ?: Item(nextId++, me, title, "", "", "", "", "", images, now()).also { item ->
            items += item
            rooms += Room(nextId++, "ITEM_GROUP", item, me, null, now()).also { it.members[me.id] = Member(me, "OWNER", now()) }
        }
        item.title = title
        item.description = fields["description"]!!.trim()
        item.city = fields["city"]!!.trim()
        item.district = fields["district"].orEmpty().trim()
        item.deliveryMethod = fields["deliveryMethod"] ?: "SELF_PICKUP"
        item.deliveryNote = fields["deliveryNote"].orEmpty().trim()
        item.images = images
        return item
    }

    private fun owned(me: User, itemId: Long) = item(itemId).also { if (it.owner != me) throw HttpError(403, "只能操作自己的物品") }

    private fun item(itemId: Long) = items.firstOrNull { it.id == itemId } ?: throw HttpError(404, "物品不存在")

    private fun images(imageId: Long) = items.flatMap { it.images }.firstOrNull { it.id == imageId } ?: throw HttpError(404, "图片不存在")

    private fun deleteItem(item: Item) {
        val gone = rooms.filter { it.item == item }
        messages.removeAll { it.room in gone }
        rooms.removeAll(gone)
        reports.removeAll { it.item == item }
        items -= item
    }

    private fun itemAction(me: User, itemId: Long, action: String, body: JSONObject): MockResponse {
        val item = item(itemId)
        return when (action) {
            "off-shelf" -> json(itemJson(owned(me, itemId).also { setStatus(it, "OFF_SHELF", null) }))
            "restore" -> json(itemJson(owned(me, itemId).also {
                if (it.status == "CLAIMED") throw HttpError(409, "物品已认领，请先取消认领")
                setStatus(it, "AVAILABLE", null)
            }))
            "chat" -> json(roomJson(joinGroup(me, item), me))
            "claim" -> claim(owned(me, itemId), body.getLong("userId"))
            "unclaim" -> json(itemJson(unclaim(owned(me, itemId))))
            "reports" -> json(report(me, item, body.optString("reason").trim()))
            else -> throw HttpError(404, "未找到")
        }
    }

    private fun setStatus(item: Item, status: String, reason: String?) {
        item.status = status
        item.offShelfReason = reason
        rooms.filter { it.item == item }.forEach { notifyRoom(it) }
    }

    private fun report(me: User, item: Item, reason: String): JSONObject {
        if (reason.isEmpty()) throw HttpError(400, "请填写举报原因")
        if (item.owner == me) throw HttpError(400, "不能举报自己的物品")
        if (!item.reporters.add(me.id)) throw HttpError(409, "你已经举报过该物品")
        reports += Report(nextId++, item, me, reason, now())
        if (item.reporters.size >= reportThreshold && item.status == "AVAILABLE") setStatus(item, "OFF_SHELF", "举报过多，自动下架")
        return JSONObject().put("itemId", item.id).put("reportCount", item.reporters.size).put("status", item.status)
    }

    // --- chats

    private fun groupOf(item: Item) = rooms.first { it.item == item && it.type == "ITEM_GROUP" }

    private fun joinGroup(me: User, item: Item): Room {
        val room = groupOf(item)
        val member = room.members[me.id]
        if (member?.status == "KICKED") throw HttpError(403, "你已被移出该群聊，不能再次加入")
        if (member == null) {
            if (item.status != "AVAILABLE") throw HttpError(409, "物品已认领或下架，不能加入群聊")
            room.members[me.id] = Member(me, "MEMBER", now())
            post(room, "SYSTEM", null, "${me.username} 加入了群聊")
        }
        return room
    }

    private fun claim(item: Item, userId: Long): MockResponse {
        if (item.status != "AVAILABLE") throw HttpError(409, "物品当前不能赠送")
        val group = groupOf(item)
        val receiver = group.members[userId]?.takeIf { it.status == "ACTIVE" && it.user != item.owner }?.user
            ?: throw HttpError(400, "只能赠送给群成员")
        item.status = "CLAIMED"
        item.claimedBy = receiver
        val private = Room(nextId++, "PRIVATE", item, item.owner, receiver, now()).also { room ->
            room.members[item.owner.id] = Member(item.owner, "OWNER", now())
            room.members[receiver.id] = Member(receiver, "MEMBER", now())
            rooms += room
        }
        post(group, "SYSTEM", null, "物品已赠送给 ${receiver.username}，群聊停止发言")
        post(private, "SYSTEM", null, "${item.owner.username} 把「${item.title}」赠送给了 ${receiver.username}")
        return json(JSONObject().put("item", itemJson(item)).put("privateRoom", roomJson(private, item.owner)))
    }

    private fun unclaim(item: Item): Item {
        if (item.status != "CLAIMED") throw HttpError(409, "物品没有被认领")
        val private = rooms.filter { it.item == item && it.type == "PRIVATE" }
        messages.removeAll { it.room in private }
        rooms.removeAll(private)
        item.claimedBy = null
        item.status = "AVAILABLE"
        post(groupOf(item), "SYSTEM", null, "赠送已取消，群聊重新开放")
        return item
    }

    private fun chat(me: User, method: String, p: List<String>, request: RecordedRequest, body: JSONObject): MockResponse {
        if (method == "GET" && p.size == 3 && p[2] == "unread-count") return json(JSONObject().put("count", myRooms(me).sumOf { unread(it, me) }))
        if (method == "GET" && p.size == 3 && p[2] == "rooms") {
            val mine = myRooms(me).sortedByDescending { it.lastActivityAt }
            return json(page(mine, request.requestUrl!!.queryParameter("page")?.toInt() ?: 1) { roomJson(it, me) })
        }
        val room = rooms.firstOrNull { it.id == p[3].toLong() && it.members[me.id]?.status == "ACTIVE" } ?: throw HttpError(404, "聊天不存在或你已不在群中")
        return when {
            method == "GET" && p.size == 4 -> json(roomJson(room, me))
            method == "POST" && p.size == 5 && p[4] == "read" -> {
                room.members[me.id]!!.lastRead = messages.lastOrNull { it.room == room }?.id ?: 0
                json(roomJson(room, me))
            }
            method == "GET" && p.size == 5 && p[4] == "messages" -> {
                val pageNumber = request.requestUrl!!.queryParameter("page")?.toInt() ?: 1
                val all = messages.filter { it.room == room }.reversed()
                val content = all.drop((pageNumber - 1) * pageSize).take(pageSize)
                json(JSONObject().put("content", JSONArray(content.map { messageJson(it) })).put("totalElements", all.size))
            }
            method == "GET" && p.size == 5 && p[4] == "members" -> MockResponse().setHeader("Content-Type", "application/json")
                .setBody(JSONArray(room.members.values.filter { it.status == "ACTIVE" }.map { memberJson(it) }).toString())
            method == "POST" && p.size == 7 && p[6] == "kick" -> {
                if (room.type != "ITEM_GROUP" || room.owner != me) throw HttpError(403, "只有群主可以移出成员")
                val member = room.members[p[5].toLong()]?.takeIf { it.user != me && it.status == "ACTIVE" } ?: throw HttpError(404, "成员不存在")
                member.status = "KICKED"
                post(room, "SYSTEM", null, "${member.user.username} 已被移出群聊")
                notify(member.user, room)
                json(roomJson(room, me))
            }
            else -> throw HttpError(404, "未找到")
        }
    }

    private fun myRooms(me: User) = rooms.filter { it.members[me.id]?.status == "ACTIVE" }

    private fun unread(room: Room, me: User) =
        messages.count { it.room == room && it.id > room.members[me.id]!!.lastRead && it.sender != me }.toLong()

    private fun post(room: Room, type: String, sender: User?, content: String): Message {
        val open = room.type == "PRIVATE" || room.item.status == "AVAILABLE"
        if (type != "SYSTEM" && !open) throw HttpError(409, "物品已认领或下架，群聊不能继续发言")
        val message = Message(nextId++, room, type, sender, content, now())
        messages += message
        room.lastActivityAt = message.createdAt
        if (sender != null) room.members[sender.id]?.lastRead = message.id
        subscribers.filter { it.destinations.containsValue("/topic/rooms/${room.id}") && room.members[it.user?.id]?.status == "ACTIVE" }
            .forEach { send(it, "/topic/rooms/${room.id}", messageJson(message)) }
        notifyRoom(room)
        return message
    }

    private fun notifyRoom(room: Room) = room.members.values.filter { it.status == "ACTIVE" }.forEach { notify(it.user, room) }

    private fun notify(user: User, room: Room) = subscribers
        .filter { it.user == user && it.destinations.containsValue("/user/queue/chat-updates") }
        .forEach { send(it, "/user/queue/chat-updates", JSONObject().put("room", roomJson(room, user))) }

    private fun send(subscriber: Subscriber, destination: String, body: JSONObject) {
        val id = subscriber.destinations.entries.first { it.value == destination }.key
        subscriber.socket.send(frame("MESSAGE", mapOf("destination" to destination, "subscription" to id, "message-id" to "${nextId++}"), body.toString()))
    }

    private fun frame(command: String, headers: Map<String, String>, body: String = "") =
        command + "\n" + headers.entries.joinToString("") { "${it.key}:${it.value}\n" } + "\n" + body + "\u0000"

    private fun stompListener() = object : WebSocketListener() {
        val subscriber by lazy { Subscriber(socket!!) }
        var socket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            socket = webSocket
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StubServer) {
            // Frames are split only at NUL bytes and any content-length header is ignored. A body
            // that itself holds a NUL byte is therefore cut in two here, whereas STOMP reads
            // exactly content-length bytes.
            text.split('\u0000').filter { it.isNotBlank() }.forEach { raw ->
                val lines = raw.trimStart('\n', '\r').lines()
                // A repeated header keeps its last value here, while STOMP 1.2 takes the first.
                // Header values are also not unescaped, so a value carrying \c, \n or \\ reaches
                // the code still escaped.
                val headers = lines.drop(1).takeWhile { it.isNotEmpty() }.associate { it.substringBefore(':') to it.substringAfter(':') }
                val body = raw.substringAfter("\n\n", "")
                // A receipt header on any frame gets no RECEIPT frame, and that includes
                // DISCONNECT. STOMP requires a broker to answer it.
                when (lines.first()) {
                    "CONNECT", "STOMP" -> {
                        val user = userFor(headers["Authorization"]?.removePrefix("Bearer "))
                        if (user == null) {
                            webSocket.send(frame("ERROR", mapOf("message" to "unauthorized"), "登录状态已失效"))
                            webSocket.close(1008, "unauthorized")
                        } else {
                            subscriber.user = user
                            subscribers += subscriber
                            webSocket.send(frame("CONNECTED", mapOf("version" to "1.2", "heart-beat" to "0,0")))
                        }
                    }
                    "SUBSCRIBE" -> subscriber.destinations[headers.getValue("id")] = headers.getValue("destination")
                    "UNSUBSCRIBE" -> subscriber.destinations.remove(headers["id"])
                    "SEND" -> {
                        val user = subscriber.user ?: return@forEach
                        val roomId = headers["destination"]?.removePrefix("/app/rooms/")?.removeSuffix("/send")?.toLongOrNull()
                        val room = rooms.firstOrNull { it.id == roomId && it.members[user.id]?.status == "ACTIVE" }
                        val content = runCatching { JSONObject(body).getString("content").trim() }.getOrDefault("")
                        try {
                            if (room == null || content.isEmpty()) throw HttpError(400, "消息无法发送")
                            post(room, "TEXT", user, content)
                        } catch (error: HttpError) {
                            webSocket.send(frame("ERROR", mapOf("message" to "rejected"), error.message))
                        }
                    }
                    "DISCONNECT" -> subscribers -= subscriber
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@StubServer) { subscribers -= subscriber; Unit }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(this@StubServer) { subscribers -= subscriber; Unit }
    }

    // --- admin

    private fun admin(me: User, method: String, p: List<String>, request: RecordedRequest, body: JSONObject): MockResponse {
        val pageNumber = request.requestUrl!!.queryParameter("page")?.toInt() ?: 1
        fun user(id: Long) = users.firstOrNull { it.id == id } ?: throw HttpError(404, "用户不存在")
        return when {
            method == "GET" && p[2] == "stats" -> json(
                JSONObject().put("userCount", users.size).put("adminCount", users.count { it.role == "ADMIN" })
                    .put("availableItemCount", items.count { it.status == "AVAILABLE" }).put("claimedItemCount", items.count { it.status == "CLAIMED" })
                    .put("offShelfItemCount", items.count { it.status == "OFF_SHELF" }).put("reportCount", reports.size)
            )
            method == "GET" && p[2] == "users" -> json(page(users, pageNumber) { userJson(it) })
            method == "GET" && p[2] == "items" -> json(page(items.reversed(), pageNumber) { itemJson(it) })
            method == "GET" && p[2] == "reports" -> json(page(reports.reversed(), pageNumber) { reportJson(it) })
            method == "PUT" && p[2] == "users" && p.size == 5 -> {
                val target = user(p[3].toLong())
                when (p[4]) {
                    "enabled" -> {
                        if (target == me) throw HttpError(400, "不能停用自己")
                        target.enabled = body.getBoolean("enabled")
                    }
                    "role" -> target.role = body.getString("role").also { if (it !in listOf("USER", "ADMIN")) throw HttpError(400, "角色无效") }
                    "password" -> target.password = hash(validPassword(body.getString("newPassword")))
                    else -> throw HttpError(404, "未找到")
                }
                json(userJson(target))
            }
            p[2] == "items" && p.size == 4 && method == "DELETE" -> deleteItem(item(p[3].toLong())).let { MockResponse().setResponseCode(204) }
            p[2] == "items" && p.size == 5 && p[4] == "off-shelf" -> {
                val reason = body.optString("reason").trim().ifEmpty { throw HttpError(400, "请填写下架原因") }
                json(itemJson(item(p[3].toLong()).also { setStatus(it, "OFF_SHELF", reason) }))
            }
            p[2] == "items" && p.size == 5 && p[4] == "restore" -> json(itemJson(item(p[3].toLong()).also {
                setStatus(it, if (it.claimedBy != null) "CLAIMED" else "AVAILABLE", null)
            }))
            p[2] == "reports" && p.size == 5 && p[4] == "dismiss" -> {
                if (!reports.removeAll { it.id == p[3].toLong() }) throw HttpError(404, "举报不存在")
                MockResponse().setResponseCode(204)
            }
            method == "POST" && p[2] == "releases" -> json(releaseJson(publish(request)))
            else -> throw HttpError(404, "未找到")
        }
    }

    private fun publish(request: RecordedRequest): Release {
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=")
        val fields = mutableMapOf<String, String>()
        var apk: ByteArray? = null
        MultipartReader(request.body.clone(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = part.headers["Content-Disposition"]!!.substringAfter("name=\"").substringBefore('"')
                if (name == "apk") apk = part.body.readByteArray() else fields[name] = part.body.readUtf8()
            }
        }
        val bytes = apk?.takeIf { it.isNotEmpty() } ?: throw HttpError(400, "请选择安装包")
        val versionCode = fields["versionCode"]?.toLongOrNull() ?: throw HttpError(400, "versionCode 无效")
        if (releases.any { it.versionCode >= versionCode }) throw HttpError(409, "versionCode 必须大于已发布版本")
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return Release(
            nextId++, versionCode, fields["versionName"].orEmpty().ifBlank { throw HttpError(400, "请填写版本名称") },
            fields["changelog"].orEmpty(), fields["forceUpdate"].toBoolean(), bytes, sha256, now()
        ).also { releases += it }
    }

    // --- JSON

    private fun <T> page(all: List<T>, pageNumber: Int, toJson: (T) -> JSONObject): JSONObject {
        val totalPages = maxOf(1, (all.size + pageSize - 1) / pageSize)
        return JSONObject().put("content", JSONArray(all.drop((pageNumber - 1) * pageSize).take(pageSize).map(toJson)))
            .put("page", pageNumber).put("size", pageSize).put("totalElements", all.size).put("totalPages", totalPages)
            .put("first", pageNumber <= 1).put("last", pageNumber >= totalPages)
    }

    private fun userJson(user: User) = JSONObject().put("id", user.id).put("username", user.username).put("role", user.role)
        .put("enabled", user.enabled).put("createdAt", user.createdAt)

    private fun itemJson(item: Item) = JSONObject().put("id", item.id).put("title", item.title).put("description", item.description)
        .put("status", item.status).put("offShelfReason", item.offShelfReason ?: JSONObject.NULL).put("city", item.city)
        .put("district", item.district).put("deliveryMethod", item.deliveryMethod).put("deliveryNote", item.deliveryNote)
        .put("owner", userJson(item.owner)).put("claimedBy", item.claimedBy?.let { userJson(it) } ?: JSONObject.NULL)
        .put("images", JSONArray(item.images.mapIndexed { index, image ->
            JSONObject().put("id", image.id).put("url", "/images/${image.id}").put("thumbnailUrl", "/images/${image.id}/thumbnail").put("sortOrder", index)
        }))
        .put("reportCount", item.reporters.size).put("createdAt", item.createdAt)

    private fun roomJson(room: Room, viewer: User): JSONObject {
        val last = messages.lastOrNull { it.room == room }
        return JSONObject().put("id", room.id).put("type", room.type).put("itemId", room.item.id).put("itemTitle", room.item.title)
            .put("itemStatus", room.item.status).put("owner", userJson(room.owner))
            .put("recipient", room.recipient?.let { userJson(it) } ?: JSONObject.NULL)
            .put("claimedBy", room.item.claimedBy?.let { userJson(it) } ?: JSONObject.NULL)
            .put("myRole", room.members[viewer.id]?.role ?: JSONObject.NULL).put("myStatus", room.members[viewer.id]?.status ?: JSONObject.NULL)
            .put("lastMessage", last?.content ?: JSONObject.NULL).put("lastMessageType", last?.type ?: JSONObject.NULL)
            .put("lastMessageAt", last?.createdAt ?: JSONObject.NULL)
            .put("unreadCount", if (room.members[viewer.id]?.status == "ACTIVE") unread(room, viewer) else 0)
            .put("createdAt", room.createdAt).put("lastActivityAt", room.lastActivityAt)
    }

    private fun messageJson(message: Message) = JSONObject().put("id", message.id).put("roomId", message.room.id).put("type", message.type)
        .put("sender", message.sender?.let { userJson(it) } ?: JSONObject.NULL).put("content", message.content).put("createdAt", message.createdAt)

    private fun memberJson(member: Member) = JSONObject().put("user", userJson(member.user)).put("role", member.role)
        .put("status", member.status).put("joinedAt", member.joinedAt)

    private fun reportJson(report: Report) = JSONObject().put("id", report.id).put("itemId", report.item.id).put("itemTitle", report.item.title)
        .put("itemStatus", report.item.status).put("reporter", userJson(report.reporter)).put("reason", report.reason).put("createdAt", report.createdAt)

    private fun releaseJson(release: Release) = JSONObject().put("id", release.id).put("versionCode", release.versionCode)
        .put("versionName", release.versionName).put("changelog", release.changelog).put("forceUpdate", release.forceUpdate)
        .put("downloadUrl", "/api/app/releases/${release.id}/download").put("fileSize", release.bytes.size)
        .put("sha256", release.sha256).put("publishedAt", release.publishedAt)

    private fun json(body: JSONObject, status: Int = 200) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun now() = Instant.now().toString()

    private fun hash(password: String) = MessageDigest.getInstance("SHA-256").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }

    /** Draws the code's digits as blocks of a 3x5 dot font, dark on light, into a PNG. */
    private fun captchaPng(code: String): ByteArray {
        val font = listOf("111101101101111", "010110010010111", "111001111100111", "111001111001111", "101101111001001",
            "111100111001111", "111100111101111", "111001001001001", "111101111101111", "111101111001111")
        val scale = 5
        val image = BufferedImage(code.length * 4 * scale + scale, 7 * scale, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until image.width) for (y in 0 until image.height) image.setRGB(x, y, 0xF2F2F2)
        code.forEachIndexed { position, digit ->
            font[digit - '0'].forEachIndexed { dot, on ->
                if (on == '1') for (dx in 0 until scale) for (dy in 0 until scale) {
                    image.setRGB(scale + (position * 4 + dot % 3) * scale + dx, scale + (dot / 3) * scale + dy, 0x1A237E)
                }
            }
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
}

/** Starts the stand-in alone: mvn -q test-compile exec:java */
fun main() {
    val server = StubServer()
    server.start()
    println("stand-in server at ${BuildConfig.API_BASE_URL}, admin: ${server.adminName}")
    Thread.currentThread().join()
}
