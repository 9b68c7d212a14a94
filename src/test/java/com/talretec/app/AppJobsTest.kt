/*
 * Drives MainActivity end to end under Robolectric, with one test for each user job. Each test
 * first seeds StubServerRule with sign-ins, publishes and repository calls made in runBlocking. It
 * then launches the activity and acts only through Compose semantics nodes, reading AppUiState
 * from the activity's AppViewModel for its checks. The helpers build on each other: until wraps
 * waitUntil with a state dump, find adds scrolling through any lazy list, and click finds, scrolls
 * and taps. A pageSize of 3 is smaller than the number of items or rooms several tests create, so
 * paging shows up in them.
 */
package com.talretec.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talretec.app.data.model.ChatMessage
import com.talretec.app.data.network.ChatConnectionState
import com.talretec.app.data.network.StompChatClient
import com.talretec.app.data.session.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Each job of the app, worked from MainActivity against the stand-in server as a person does. */
@RunWith(AndroidJUnit4::class)
class AppJobsTest {
    /**
     * Three per page, so four or five seeded items or rooms take a second page.
     */
    private val stub = StubServerRule(pageSize = 3)
    private val compose = createEmptyComposeRule()

    /**
     * The stub rule is outermost, so the server is up before the compose rule starts and is torn
     * down after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Set only by launch; close checks isInitialized so a test that fails before launching does
     * not throw again in teardown.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    // The profile screen's own texts, written as its singletons write them.
    private val logout = "\u9000\u51fa\u767b\u5f55"
    private val changeName = "\u4fee\u6539\u7528\u6237\u540d"
    private val changePassword = "\u4fee\u6539\u5bc6\u7801"
    private val adminEntry = "\u8fdb\u5165\u7ba1\u7406\u5458\u540e\u53f0"
    private val deleteAccount = "\u6ce8\u9500\u8d26\u53f7"
    private val manageItem = "\u7ba1\u7406\u7269\u54c1"
    private val edit = "\u7f16\u8f91"
    private val offShelf = "\u6682\u65f6\u4e0b\u67b6"
    private val restore = "\u6062\u590d\u4e0a\u67b6"
    private val unclaim = "\u64a4\u9500\u8ba4\u9886"
    private val confirmUnclaim = "\u786e\u8ba4\u64a4\u9500"
    private val delete = "\u5220\u9664"
    private val terms = "\u4f7f\u7528\u6761\u6b3e"
    private val contact = "\u8054\u7cfb\u4e0e\u5e2e\u52a9"

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun launch() {
        scenario = launchMain()
    }

    /**
     * onActivity runs the block on the main thread before returning, so state is set by the time
     * the !! runs. The provider is keyed by the activity, so it hands back the view model already
     * stored for that activity.
     */
    private fun state(): AppUiState {
        var state: AppUiState? = null
        scenario.onActivity { state = ViewModelProvider(it)[AppViewModel::class.java].uiState.value }
        return state!!
    }

    /**
     * Waits up to 10 seconds. On a timeout it rethrows with the current AppUiState in the message,
     * so a failure shows what the app was doing.
     */
    private fun until(condition: () -> Boolean) = try {
        compose.waitUntil(10_000, condition)
    } catch (timeout: Throwable) {
        throw AssertionError("timed out in state ${state()}", timeout)
    }

    /**
     * Counts matching nodes instead of asserting, so it never throws while a wait polls it.
     */
    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Waits for the node, scrolling any list that may hold it into view. */
    private fun find(matcher: SemanticsMatcher) = until {
        // Each poll checks for the node first, then tries to scroll each scrollable list to it.
        // runCatching turns a list that lacks the node into a failure, and any stops at the first
        // list that succeeds.
        shows(matcher) || compose.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes().indices.any { list ->
            runCatching { compose.onAllNodes(hasScrollToIndexAction())[list].performScrollToNode(matcher) }.isSuccess
        }
    }

    /**
     * substring = true lets a text match when it is part of a longer label.
     */
    private fun waitFor(text: String) = find(hasText(text, substring = true))

    private fun waitGone(text: String) = until { !shows(hasText(text, substring = true)) }

    /**
     * Scrolling is wrapped in runCatching because performScrollTo throws for a node that has no
     * scrollable parent. index picks one node among several that match, such as the confirm button
     * of a dialog that repeats a label.
     */
    private fun click(matcher: SemanticsMatcher, index: Int = 0): SemanticsNodeInteraction {
        find(matcher)
        return compose.onAllNodes(matcher)[index].also { runCatching { it.performScrollTo() } }.also { it.performClick() }
    }

    /**
     * Matches only nodes with the Button role, which separates a button from a tab or a text that
     * carries the same words.
     */
    private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

    private fun click(text: String, index: Int = 0) = click(hasText(text) and hasClickAction(), index)

    private fun clickDescription(description: String, index: Int = 0) = click(hasContentDescription(description) and hasClickAction(), index)

    /** Opens the menu of my item with this title: the menu button on the title's row. */
    private fun openMenuOf(title: String) {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(title))
        val row = compose.onNode(hasText(title)).fetchSemanticsNode().boundsInRoot.center.y
        val buttons = compose.onAllNodes(hasContentDescription(manageItem))
        val index = buttons.fetchSemanticsNodes().indexOfFirst { kotlin.math.abs(it.boundsInRoot.center.y - row) < 40 }
        buttons[index].performClick()
    }

    /**
     * hasText checks a field's label as well as its current text, so the label finds the field
     * while it is empty. onNode fails if more than one field matches.
     */
    private fun type(label: String, text: String) =
        compose.onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)

    /**
     * Picks a field by its position among all editable fields, for dialogs whose fields are told
     * apart only by order.
     */
    private fun typeAt(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    /**
     * Waits until the app holds a captcha, then asks the stub server for the answer to that id.
     * The !! fails the test if the server does not know the id.
     */
    private fun captchaCode(): String {
        until { state().captcha != null }
        return stub.server.captchaCode(state().captcha!!.captchaId)!!
    }

    /** Answers the picker or the installer settings that the app started for a result. */
    private fun answer(result: Intent?) = scenario.onActivity {
        val activity = shadowOf(it)
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
    }

    @Test
    fun startChecksTheStoredSessionAndLoadsTheFirstPage() {
        val alice = stub.server.signIn("alice")
        publish("旧书桌")
        // register = false signs in an existing account, so the admin's token is used to disable
        // alice.
        stub.server.signIn("admin", "admin123", register = false)
        runBlocking { repository().adminSetUserEnabled(alice.user.id, false) }
        SessionStore(app()).save(alice)
        launch()
        waitFor("旧书桌")
        until { !state().restoringSession }
        assertNull(state().currentUser)
        click("我的")
        waitFor("欢迎回来")
    }

    @Test
    fun browseSearchesFromPageOneAndLoadsMore() {
        stub.server.signIn("bob")
        listOf("书桌", "台灯", "椅子", "书架").forEach { publish(it) }
        publish("书包", city = "北京")
        launch()
        waitFor("书包")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("椅子"))
        until { state().items.size == 5 && !state().itemsHasMore }
        // Only 书包 has both 书 in its title and 北京 as its city, so the search narrows the list to
        // that one item.
        type("搜索标题", "书")
        type("城市", "北京")
        click("搜索")
        until { state().items.map { it.title } == listOf("书包") }
        // The city field is found by its current text. Appending 市 makes the city 北京市, which no
        // item has, so the search shows the empty message.
        compose.onNode(hasSetTextAction() and hasText("北京")).performTextInput("市")
        click("搜索")
        waitFor("没有找到物品")
    }

    @Test
    fun itemDetailShowsImagesJoinsTheGroupAndReports() {
        stub.server.signIn("owner")
        publish("台灯", images = 3)
        stub.server.signIn("bob")
        launch()
        click("台灯")
        waitFor("物品详情")
        compose.onNodeWithContentDescription("台灯 图片 2").performClick()
        compose.onNodeWithContentDescription("台灯 大图").performClick()
        waitFor("2/3")
        compose.onNodeWithContentDescription("图片 2/3").performTouchInput { swipeLeft() }
        waitFor("3/3")
        compose.onNodeWithContentDescription("关闭图片预览").performClick()
        click("举报此物品")
        type("举报原因", "虚假信息")
        click("提交举报")
        // The report count on the open item rises from 0 to 1 after one report.
        until { state().selectedItem?.reportCount == 1L }
        click("我想要，加入群聊")
        waitFor("bob 加入了群聊")
    }

    @Test
    fun signInAndRegisterWithTheCaptcha() {
        launch()
        click("我的")
        waitFor("欢迎回来")
        compose.onNode(hasText("登录") and isButton).assertIsNotEnabled()
        click("注册")
        type("用户名", "dora")
        type("密码", "secret1")
        // Picks a code that is always wrong: 1111 if the real answer is 0000, and 0000 otherwise.
        val wrong = captchaCode().let { if (it == "0000") "1111" else "0000" }
        val firstCaptcha = state().captcha!!.captchaId
        type("验证码", wrong)
        click("注册并登录")
        waitFor("验证码错误")
        // A failed attempt must bring a new captcha id before the second attempt, so the old
        // answer can't be reused.
        until { state().captcha?.captchaId.let { it != null && it != firstCaptcha } }
        type("验证码", captchaCode())
        click("注册并登录")
        waitFor("普通用户")
        clickDescription(logout)
        waitFor("创建账号")
        click("登录")
        // After logout the sign-in form is filled in again with the last username.
        compose.onNode(hasSetTextAction() and hasText("dora")).assertExists()
        // Appends x to whatever the password field holds, so the following sign-in is refused.
        compose.onNode(hasSetTextAction() and hasText("密码")).performTextInput("x")
        type("验证码", captchaCode())
        // Waits for the logout message to leave the screen before tapping 登录.
        waitGone("已退出登录")
        // isButton keeps this tap off other clickable nodes that show the same text.
        click(hasText("登录") and hasClickAction() and isButton)
        waitFor("用户名或密码错误")
    }

    @Test
    fun accountNameAndPasswordChangeAndTheAccountIsDeleted() {
        stub.server.signIn("erin")
        launch()
        click("我的")
        click(changeName)
        // In the name dialog the first field takes the new name and the second takes the password.
        typeAt(0, "erin2")
        typeAt(1, "secret1")
        click("保存")
        waitFor("erin2")
        click(changePassword)
        // The password dialog's fields are the current password, the new one and its repeat, in
        // that order.
        typeAt(0, "secret1")
        typeAt(1, "secret2")
        typeAt(2, "secret2")
        click("保存")
        // Waits both for the stored last password to change and for the dialog to close.
        until { state().lastPassword == "secret2" && state().accountEditor == null }
        click(deleteAccount)
        // The old password is rejected first. The field is then cleared and the new password
        // accepted, and deleting the account empties both stored credentials.
        typeAt(0, "secret1")
        click("确认注销")
        waitFor("当前密码错误")
        compose.onAllNodes(hasSetTextAction())[0].performTextClearance()
        typeAt(0, "secret2")
        click("确认注销")
        waitFor("欢迎回来")
        assertEquals("" to "", state().lastUsername to state().lastPassword)
    }

    @Test
    fun myItemsGoOffTheShelfComeBackAreUnclaimedAndDeleted() {
        // gus owns both items. 台灯 is claimed by fay, which needs her to have joined its chat
        // first, and 水壶 stays available.
        val fay = stub.server.signIn("fay").user
        stub.server.signIn("gus")
        val lamp = publish("台灯")
        stub.server.signIn("fay", register = false)
        runBlocking { repository().joinItemChat(lamp.id) }
        stub.server.signIn("gus", register = false)
        runBlocking { repository().claimItem(lamp.id, fay.id) }
        publish("水壶")
        launch()
        click("我的")
        // The list waits for both of gus's items before any menu is opened.
        until { state().myItems.size == 2 }
        openMenuOf("水壶")
        click(offShelf)
        waitFor("已下架")
        openMenuOf("水壶")
        click(restore)
        until { state().myItems.first().status == "AVAILABLE" }
        openMenuOf("台灯")
        click(unclaim)
        click(confirmUnclaim)
        until { state().myItems.all { it.status == "AVAILABLE" } }
        openMenuOf("水壶")
        // The first tap opens the confirmation and the second confirms it, since click waits for
        // its node each time.
        click(delete)
        click(delete)
        until { state().myItems.map { it.title } == listOf("台灯") }
    }

    @Test
    fun publishPicksImagesReordersAndEdits() {
        stub.server.signIn("hal")
        launch()
        click("发布")
        waitFor("发布闲置")
        // Publishing stays disabled until the form is filled in.
        compose.onNode(hasText("确认发布") and isButton).assertIsNotEnabled()
        click("选择图片")
        val red = png("red", 0xFFFF0000.toInt())
        val green = png("green", 0xFF00FF00.toInt())
        // Three picked images are sent back in one ClipData: red as the first item, green, then
        // blue. The counter then reads 3/9.
        answer(Intent().apply {
            clipData = ClipData.newRawUri(null, red).apply {
                addItem(ClipData.Item(green))
                addItem(ClipData.Item(png("blue", 0xFF0000FF.toInt())))
            }
        })
        waitFor("3/9")
        // Removes the third image, blue, and the counter drops to 2/9.
        clickDescription("删除图片", 2)
        waitFor("2/9")
        compose.onAllNodesWithContentDescription("编辑图片")[0].performTouchInput {
            down(center)
            repeat(10) { moveBy(Offset(20f, 0f)) }
            up()
        }
        // The picked, removed and reordered images are kept when the activity is recreated.
        scenario.recreate()
        waitFor("2/9")
        type("标题", "双色杯")
        type("描述", "两只杯子")
        type("城市", "杭州")
        click("自提")
        click("快递上门取件")
        click("确认发布")
        // Publishing must both list the new item and switch back to the items tab.
        until { state().items.any { it.title == "双色杯" } && state().selectedTab == MainTab.ITEMS }
        val cup = state().items.first { it.title == "双色杯" }
        assertEquals("COURIER_COLLECT", cup.deliveryMethod)
        // Downloads the first stored image from the API base URL and compares its bytes with the
        // green file that was picked.
        val first = java.net.URL(BuildConfig.API_BASE_URL + cup.images[0].url).readBytes()
        assert(first.contentEquals(File(green.path!!).readBytes()))

        // The snackbar shows on the tabs until it times out; it covers the bottom of the screen.
        until { state().operationMessage == null }
        click("我的")
        openMenuOf("双色杯")
        click(edit)
        waitFor("编辑物品")
        // Cancelling the edit clears editingItem and returns to the profile tab.
        click("取消")
        until { state().editingItem == null && state().selectedTab == MainTab.PROFILE }
        openMenuOf("双色杯")
        click(edit)
        type("标题", "（新）")
        click("添加图片")
        // A single image comes back in the intent's data rather than in ClipData.
        answer(Intent().setData(png("white", 0xFFFFFFFF.toInt())))
        waitFor("3/9")
        scenario.recreate()
        waitFor("3/9")
        click("保存修改")
        until { state().myItems.firstOrNull()?.images?.size == 3 }
        val edited = state().myItems.first()
        // The two existing images keep their ids and stay first, and the added one comes after
        // them.
        assertEquals(cup.images.map { it.id }, edited.images.take(2).map { it.id })
        assert(edited.title.contains("（新）"))
    }

    /** Connects a second user's own chat client to a room; its messages reach the app live. */
    private fun chatClientOf(roomId: Long): StompChatClient {
        val connected = java.util.concurrent.CountDownLatch(1)
        return StompChatClient(SessionStore(app())).apply {
            connect(roomId, {}, {}, { if (it == ChatConnectionState.CONNECTED) connected.countDown() }, {})
            connected.await(10, java.util.concurrent.TimeUnit.SECONDS)
        }
    }

    @Test
    fun chatListPagesShowsUnreadAndUpdatesLive() {
        val ivy = stub.server.signIn("ivy")
        val bike = listOf("旧书", "相机", "球拍", "自行车").map { publish(it) }.last()
        stub.server.signIn("jack")
        val room = runBlocking { repository().joinItemChat(bike.id) }
        val jack = chatClientOf(room.id)
        jack.sendMessage("你好")
        // The app starts as ivy, even though jack is the user last signed in on the stub.
        SessionStore(app()).save(ivy)
        launch()
        click("聊天")
        waitFor("你好")
        until { state().chatUnreadCount == 2L }
        click("加载更多聊天")
        until { state().chatRooms.size == 4 && !state().chatRoomsHasMore }
        jack.sendMessage("还在吗")
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("还在吗", substring = true))
        until { state().chatUnreadCount == 3L && state().chatRooms.first().unreadCount == 3L }
        jack.shutdown()
    }

    @Test
    fun chatRoomTalksLoadsEarlierKicksAndGives() {
        val kim = stub.server.signIn("kim")
        val guitar = publish("吉他")
        stub.server.signIn("max")
        runBlocking { repository().joinItemChat(guitar.id) }
        stub.server.signIn("leo")
        val room = runBlocking { repository().joinItemChat(guitar.id) }
        val leo = chatClientOf(room.id)
        listOf("一", "二", "三").forEach { leo.sendMessage(it) }
        SessionStore(app()).save(kim)
        launch()
        click("聊天")
        click(hasText("吉他"))
        waitFor("三")
        waitFor("实时在线")
        leo.sendMessage("四")
        waitFor("四")
        type("输入消息", "在的")
        clickDescription("发送")
        waitFor("在的")
        // Dropping the server's connections shows the disconnected state, and reconnecting brings
        // the live label back.
        stub.server.dropConnections()
        waitFor("已断开")
        click("重新连接")
        waitFor("实时在线")
        // Pages count from the newest message, so live messages shift them: a page may repeat some.
        while (state().chatMessagesHasMore) {
            click("加载更早消息")
            until { !state().chatLoadingEarlier }
        }
        waitFor("max 加入了群聊")

        clickDescription("群成员")
        waitFor("群成员（3）")
        // The first remove button is the one for max; after it, only kim and leo remain.
        clickDescription("移出群聊", 0)
        click("确认移出")
        until { state().chatMembers.map { it.user.username } == listOf("kim", "leo") }
        click("赠送")
        click("确认赠送")
        waitFor("leo · 吉他")
        clickDescription("返回")
        click(hasText("吉他"))
        // Once the guitar is given away, its room is closed to new messages.
        waitFor("物品已认领或下架，群聊不能继续发言")
        leo.shutdown()
    }

    @Test
    fun adminManagesUsersItemsReportsAndReleases() {
        stub.server.signIn("bob")
        val tv = publish("电视")
        stub.server.signIn("carol")
        runBlocking { repository().reportItem(tv.id, "坏的") }
        stub.server.signIn("admin", "admin123", register = false)
        launch()
        click("我的")
        click(adminEntry)
        waitFor("用户 3（管理员 1）")
        click("用户")
        waitFor("bob")
        click("设为管理员")
        until { state().adminUsers.first { it.username == "bob" }.role == "ADMIN" && state().adminActionId == null }
        // The toggle at index 1 is the one the test expects to disable bob.
        compose.onAllNodes(hasClickAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.ToggleableState))[1].performClick()
        until { !state().adminUsers.first { it.username == "bob" }.enabled }
        click("重置密码", 1)
        typeAt(0, "newpass1")
        typeAt(1, "newpass1")
        click("确认重置")
        until { state().adminActionId == null && state().adminError == null }
        click("举报")
        waitFor("原因：坏的")
        click("忽略")
        until { state().adminReports.isEmpty() }
        click("物品")
        click("下架")
        type("下架原因", "违规")
        click("确认")
        waitFor("已下架 · 举报 1")
        click("恢复")
        waitFor("可领取 · 举报 1")
        // The first tap asks for confirmation and the matching node at index 1 confirms it.
        click("删除")
        click("删除", 1)
        until { state().adminItems.isEmpty() }
        click("版本")
        type("versionCode", "2")
        type("版本名称", "1.1.0")
        type("更新说明", "修复问题")
        click("选择安装包")
        // The picked package is a 4096-byte file in the cache directory.
        answer(Intent().setData(android.net.Uri.fromFile(File(app().cacheDir, "new.apk").apply { writeBytes(ByteArray(4096) { 7 }) })))
        click("发布新版本")
        waitFor("当前最新：1.1.0")
        // Publishing versionCode 1 after 2 is refused. The form then keeps the typed values and
        // the chosen file, which the next three checks find.
        compose.onNode(hasSetTextAction() and hasText("2")).performTextClearance()
        type("versionCode", "1")
        click("发布新版本")
        waitFor("versionCode 必须大于已发布版本")
        find(hasSetTextAction() and hasText("1"))
        find(hasSetTextAction() and hasText("1.1.0"))
        waitFor("已选择：new.apk")
    }

    @Test
    fun updateIsOfferedDownloadedCheckedAndHandedToTheInstaller() {
        stub.server.signIn("admin", "admin123", register = false)
        val apk = File(app().cacheDir, "release.apk").apply { writeBytes(ByteArray(20_000) { it.toByte() }) }
        runBlocking { repository().adminPublishAppRelease(2, "1.1.0", "新功能", false, android.net.Uri.fromFile(apk)) }
        repository().logout()
        launch()
        waitFor("发现新版本 1.1.0")
        click("立即更新")
        until { state().updateProgress == 100 && !state().updateDownloading }
        var settings: Intent? = null
        // peekNextStartedActivityForResult leaves the request queued, so answer can still take it
        // off and reply.
        until {
            scenario.onActivity { settings = shadowOf(it).peekNextStartedActivityForResult()?.intent }
            settings != null
        }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings!!.action)
        // Install permission is granted before the settings screen returns, so the app goes on to
        // the installer.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        answer(null)
        scenario.onActivity {
            val installer = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
        }
        // Once the installer has been started, the downloaded path is cleared and no error is
        // left.
        until { state().downloadedUpdatePath == null && state().updateError == null }
    }

    @Test
    fun termsAndPrivacyOpenFromTheProfile() {
        launch()
        click("我的")
        click(hasText("使用条款") and hasClickAction())
        waitFor("更新日期")
        assertEquals(LegalDocument.TERMS, state().legalDocument)
        clickDescription("返回")
        click(hasText("隐私政策") and hasClickAction())
        waitFor("更新日期")
        assertEquals(LegalDocument.PRIVACY, state().legalDocument)
    }

    @Test
    fun contactShowsTheQrCodeAndCopiesTheId() {
        launch()
        click("我的")
        click(hasText("联系与帮助") and hasClickAction())
        find(hasContentDescription("无价之宝客服微信二维码"))
        click("复制微信号")
        val clipboard = app().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("example_service", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("微信号已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun systemBackClosesTheTopViewAndMessagesShowOnce() {
        stub.server.signIn("nan")
        publish("风扇")
        launch()
        click(hasText("风扇"))
        waitFor("物品详情")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { state().selectedItem == null }
        click("我的")
        click("检查更新")
        waitFor("已是最新版本")
        until { state().operationMessage == null }
        waitGone("已是最新版本")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        until { state().selectedTab == MainTab.ITEMS }
    }
}
