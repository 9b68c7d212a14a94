package com.talretec.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talretec.app.data.session.SessionStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

/** Each job of the app, worked from MainActivity against the stand-in server as a person does. */
@RunWith(AndroidJUnit4::class)
class AppJobsTest {
    private val stub = StubServerRule(pageSize = 3)
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch() {
        scenario = launchMain()
    }

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    private fun state(): AppUiState {
        var state: AppUiState? = null
        scenario.onActivity { state = ViewModelProvider(it)[AppViewModel::class.java].uiState.value }
        return state!!
    }

    private fun waitFor(text: String, substring: Boolean = true) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty()
    }

    private fun click(text: String): SemanticsNodeInteraction {
        val matcher = hasText(text) and hasClickAction()
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(matcher).also { runCatching { it.performScrollTo() } }.also { it.performClick() }
    }

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))

    @Test
    fun startChecksTheStoredSessionAndLoadsTheFirstPage() {
        val alice = stub.server.signIn("alice")
        publish("旧书桌")
        val admin = stub.server.signIn("admin", "admin123", register = false)
        runBlocking { repository().adminSetUserEnabled(alice.user.id, false) }
        SessionStore(app()).save(alice)
        launch()
        waitFor("旧书桌")
        compose.waitUntil(10_000) { !state().restoringSession }
        check(state().currentUser == null)
        click("我的")
        waitFor("欢迎回来")
        check(admin.user.role == "ADMIN")
    }

    @Test
    fun itemDetailShowsImagesJoinsTheGroupAndReports() {
        stub.server.signIn("owner")
        publish("台灯", images = 3)
        stub.server.signIn("bob")
        launch()
        waitFor("台灯")
        click("台灯")
        waitFor("物品详情")
        compose.onNodeWithContentDescription("台灯 图片 2").performClick()
        compose.onNodeWithContentDescription("台灯 大图").performClick()
        waitFor("2/3")
        compose.onNodeWithContentDescription("图片 2/3").performTouchInput { swipeLeft() }
        waitFor("3/3")
        compose.onNodeWithContentDescription("关闭图片预览").performClick()
        click("举报此物品")
        field("举报原因").performTextInput("虚假信息")
        click("提交举报")
        compose.waitUntil(10_000) { !state().reportSubmitting && state().operationMessage != null }
        check(state().selectedItem!!.reportCount == 1L)
        click("我想要，加入群聊")
        waitFor("bob 加入了群聊")
    }
}
