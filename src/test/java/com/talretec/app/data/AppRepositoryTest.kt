/*
 * Exercises AppRepository end to end against the in-memory StubServer, with pages of two: captcha
 * and password checks, access-token refresh, item publishing, paging, filtering, editing and
 * removal, the report threshold, group and private chats over REST and STOMP, admin endpoints, and
 * release download with checksum. Tests switch users by calling signIn on the server, which goes
 * through a fresh repository over the same application's SessionStore, so the shared repository
 * field then acts as whoever signed in last. Refusals are caught as ApiException, and their
 * message or status code is compared.
 */
package com.talretec.app.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talretec.app.StubServerRule
import com.talretec.app.app
import com.talretec.app.data.model.ChatMessage
import com.talretec.app.data.model.ItemFilters
import com.talretec.app.data.model.ItemFormData
import com.talretec.app.data.network.ApiException
import com.talretec.app.data.network.ChatConnectionState
import com.talretec.app.data.network.StompChatClient
import com.talretec.app.data.session.SessionStore
import com.talretec.app.png
import com.talretec.app.publish
import com.talretec.app.repository
import com.talretec.app.signIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.StubServer
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(AndroidJUnit4::class)
class AppRepositoryTest {
    /**
     * With two items per page, the three items published in
     * itemsArePublishedPagedFilteredEditedAndRemoved fill page 1 and spill onto a last page 2.
     */
    @get:Rule
    val stub = StubServerRule(pageSize = 2)

    /**
     * Built once per test instance; the tests rely on it seeing sessions that signIn writes later
     * through a separate SessionStore.
     */
    private val repository = repository()

    /**
     * Returns the block's failure cast to ApiException; if the block succeeds, the cast of null
     * throws, and any other exception type fails the cast, so the test fails in both cases.
     */
    private fun refused(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as ApiException

    /**
     * Polls every 20 ms for up to 10 s and only sleeps, without idling the main looper, so it fits
     * conditions set from other threads, such as the chat clients' callbacks.
     */
    private fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun signInNeedsTheCaptchaAndThePassword() = runBlocking {
        stub.server.signIn("alice")
        repository.logout()
        val captcha = repository.captcha()
        // A code made of letters can never match, because the server's captcha codes are digits.
        assertEquals("验证码错误", refused { repository.login("alice", "secret1", captcha.captchaId, "xxxx") }.message)
        // The captcha was used up by the failed try.
        val reused = refused { repository.login("alice", "secret1", captcha.captchaId, stub.server.captchaCode(captcha.captchaId).orEmpty()) }
        assertEquals("验证码已过期，请刷新", reused.message)
        // This signIn fetches a fresh captcha, so the wrong password is the only fault left.
        assertEquals("用户名或密码错误", refused { stub.server.signIn("alice", "wrong-one", register = false) }.message)
        // Nothing is stored, because logout cleared the session and every later login was refused.
        assertNull(repository.storedUser())
    }

    @Test
    fun aRefusedAccessTokenIsRefreshedOnce() = runBlocking {
        // The rule's server is stopped first because both servers bind the same host and port from
        // BuildConfig; the replacement issues access tokens that last one second.
        stub.server.shutdown()
        val server = StubServer(accessTokenSeconds = 1).apply { start() }
        try {
            server.signIn("alice")
            val before = SessionStore(app()).read()!!.accessToken
            // After 1.1 s the token has expired, so restoreUser's first call is refused and the
            // repository must refresh before it can return the user.
            Thread.sleep(1_100)
            assertEquals("alice", repository.restoreUser().username)
            // A changed access token shows that the refresh stored new tokens.
            assertNotEquals(before, SessionStore(app()).read()!!.accessToken)
        } finally {
            server.shutdown()
        }
    }

    @Test
    fun itemsArePublishedPagedFilteredEditedAndRemoved() = runBlocking {
        stub.server.signIn("alice")
        val lamp = publish("台灯", images = 2)
        publish("书架", city = "北京")
        publish("台式电脑")
        assertEquals(2, lamp.images.size)

        val first = repository.items(1)
        // Newest first, two per page: the third and second published items are shown, and the lamp
        // falls to page 2, which is reported as the last page.
        assertEquals(listOf("台式电脑", "书架"), first.content.map { it.title })
        assertTrue(repository.items(2).last)
        // The keyword matches the titles of the lamp and the desktop but not the shelf, and the
        // results stay newest first.
        assertEquals(listOf("台式电脑", "台灯"), repository.items(1, ItemFilters(keyword = "台")).content.map { it.title })
        assertEquals(listOf("书架"), repository.items(1, ItemFilters(city = "北京")).content.map { it.title })

        // "new:0" points to the first newly uploaded file and "existing:<id>" keeps the lamp's
        // second image, so the edit yields two images with the kept one second.
        val form = ItemFormData("新台灯", "换了灯泡", "上海", "", "OTHER", "", listOf("new:0", "existing:${lamp.images[1].id}"))
        val edited = repository.updateItem(lamp.id, form, listOf(png("bulb")))
        assertEquals("新台灯", edited.title)
        assertEquals(lamp.images[1].id, edited.images[1].id)
        assertEquals(2, edited.images.size)

        assertEquals("OFF_SHELF", repository.offShelfItem(lamp.id).status)
        // The lamp is off the shelf, so the public list skips it.
        assertEquals(listOf("台式电脑", "书架"), repository.items(1).content.map { it.title })
        assertEquals("AVAILABLE", repository.restoreItem(lamp.id).status)
        repository.deleteItem(lamp.id)
        assertEquals(2, repository.myItems().content.size)
        // Deleting the item also removes its group chat, so joining gives 404.
        assertEquals(404, refused { repository.joinItemChat(lamp.id) }.statusCode)
    }

    @Test
    fun enoughReportsFromDifferentUsersTakeAnItemOffTheShelf() = runBlocking {
        stub.server.signIn("owner")
        val item = publish("旧沙发")
        stub.server.signIn("bob")
        // The owner cannot report their own item, so bob's report is the first one.
        assertEquals(1, repository.reportItem(item.id, "虚假信息").reportCount)
        assertEquals("你已经举报过该物品", refused { repository.reportItem(item.id, "再举报") }.message)
        stub.server.signIn("carol")
        repository.reportItem(item.id, "广告")
        stub.server.signIn("dave")
        val third = repository.reportItem(item.id, "广告")
        // The third distinct reporter reaches the server's default threshold of three and takes
        // the item off the shelf.
        assertEquals("OFF_SHELF", third.status)
    }

    @Test
    fun chatsCarryMessagesKicksAndClaims() = runBlocking {
        stub.server.signIn("owner")
        val item = publish("自行车")
        val ownerClient = StompChatClient(SessionStore(app()))
        val received = CopyOnWriteArrayList<ChatMessage>()
        val ownerState = CopyOnWriteArrayList<ChatConnectionState>()
        val group = repository.joinItemChat(item.id)
        // The first callback collects messages and the third collects connection states; the other
        // callbacks are ignored here.
        ownerClient.connect(group.id, { received += it }, {}, { ownerState += it }, {})

        stub.server.signIn("bob")
        val bob = repository.storedUser()!!
        // Each item has one group, so bob joins the same room the owner got.
        assertEquals(group.id, repository.joinItemChat(item.id).id)
        val bobClient = StompChatClient(SessionStore(app()))
        val bobState = CopyOnWriteArrayList<ChatConnectionState>()
        bobClient.connect(group.id, {}, {}, { bobState += it }, {})
        // Both clients must be connected before bob sends, or the owner could miss messages.
        eventually { bobState.lastOrNull() == ChatConnectionState.CONNECTED && ownerState.lastOrNull() == ChatConnectionState.CONNECTED }
        assertTrue(bobClient.sendMessage("还在吗？"))
        bobClient.sendMessage("我想要")
        bobClient.sendMessage("今天能取吗")
        // Only TEXT messages are counted, because bob's joining also posted a SYSTEM message.
        eventually { received.count { it.type == "TEXT" } == 3 }
        assertEquals("还在吗？", received.first { it.type == "TEXT" }.content)
        val page1 = repository.chatMessages(group.id, 1)
        assertEquals(listOf("今天能取吗", "我想要"), page1.content.map { it.content })
        // The total of four is bob's join notice plus his three texts; page 1 holds only the two
        // newest.
        assertEquals(4L, page1.totalElements)

        stub.server.signIn("carol")
        val carol = repository.storedUser()!!
        repository.joinItemChat(item.id)
        // The owner account already exists, so this call logs in instead of registering.
        stub.server.signIn("owner", register = false)
        repository.kickMember(group.id, carol.id)
        // Carol is kicked, so only active members are listed, in the order they joined.
        assertEquals(listOf("owner", "bob"), repository.chatMembers(group.id).map { it.user.username })

        val claim = repository.claimItem(item.id, bob.id)
        assertEquals("CLAIMED", claim.item.status)
        assertEquals("PRIVATE", claim.privateRoom.type)
        assertEquals(bob.id, claim.privateRoom.recipient?.id)
        stub.server.signIn("carol", register = false)
        // A kicked member stays barred from the group even after the claim.
        assertEquals("你已被移出该群聊，不能再次加入", refused { repository.joinItemChat(item.id) }.message)

        stub.server.signIn("owner", register = false)
        assertEquals("AVAILABLE", repository.unclaimItem(item.id).status)
        // Unclaiming removes the private room, which leaves only the group in the owner's list.
        assertEquals(listOf(group.id), repository.chatRooms().content.map { it.id })
        ownerClient.shutdown()
        bobClient.shutdown()
    }

    @Test
    fun adminEndpointsAreForAdminsOnly() = runBlocking {
        stub.server.signIn("bob")
        val item = publish("电视")
        assertEquals("需要管理员权限", refused { repository.adminStats() }.message)
        stub.server.signIn("carol")
        repository.reportItem(item.id, "坏的")

        stub.server.signIn("admin", "admin123", register = false)
        val stats = repository.adminStats()
        // Three users: the admin plus bob and carol.
        assertEquals(3L, stats.userCount)
        assertEquals(1L, stats.reportCount)
        // Users are listed in creation order, two per page.
        assertEquals(listOf("admin", "bob"), repository.adminUsers(1).content.map { it.username })
        assertEquals("坏的", repository.adminReports(1).content.single().reason)
        val off = repository.adminOffShelfItem(item.id, "违规")
        assertEquals("违规", off.offShelfReason)
        assertEquals(1L, repository.adminStats().offShelfItemCount)
        val bob = repository.adminUsers(1).content[1]
        assertTrue(!repository.adminSetUserEnabled(bob.id, false).enabled)
        assertEquals("账号已被禁用", refused { stub.server.signIn("bob", register = false) }.message)
    }

    @Test
    fun releasesArePublishedAndDownloadedWithTheirChecksum() = runBlocking {
        stub.server.signIn("admin", "admin123", register = false)
        assertNull(repository.latestAppRelease())
        // At 50,000 bytes the download is large enough to report progress more than twice.
        val apk = File(app().cacheDir, "app.apk").apply { writeBytes(ByteArray(50_000) { it.toByte() }) }
        val release = repository.adminPublishAppRelease(2, "1.1.0", "修复问题", false, android.net.Uri.fromFile(apk))
        assertEquals(release, repository.latestAppRelease())

        val progress = mutableListOf<Int>()
        val path = repository.downloadAppRelease(release) { progress += it }
        assertTrue(File(path).readBytes().contentEquals(apk.readBytes()))
        assertEquals(100, progress.last())
        assertTrue(progress.size > 2)

        // A wrong checksum fails the download, and the downloaded file is deleted, as checked
        // below.
        val bad = refused { repository.downloadAppRelease(release.copy(sha256 = "0".repeat(64))) {} }
        assertEquals("安装包校验失败，请重新下载", bad.message)
        assertTrue(!File(path).exists())
    }
}
