/*
 * Checks the view model rules that the UI tests rely on, without going through any screen. Each
 * test builds AppViewModel itself and waits until it has settled. A server pageSize of 3 makes a
 * fourth item spill onto a second page.
 */
package com.talretec.app

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.talretec.app.data.model.ChatRoom
import com.talretec.app.data.model.UserSummary
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

/** The rules the jobs rest on, through the view model as MainActivity creates it. */
@RunWith(AndroidJUnit4::class)
class AppViewModelTest {
    @get:Rule
    val stub = StubServerRule(pageSize = 3)

    /**
     * Waits for session restore, the first item load and the update check to finish. Each new
     * instance reads the stored session and credentials afresh, which the credential test relies
     * on.
     */
    private fun started(): AppViewModel = AppViewModel(app()).also { viewModel ->
        awaitMain { viewModel.uiState.value.let { !it.restoringSession && !it.itemsLoading && !it.updateChecking } }
    }

    private val AppViewModel.state get() = uiState.value

    /**
     * The id is also used as the item id, and at is used for both timestamps, so the newest-first
     * order follows at.
     */
    private fun room(id: Long, at: String, unread: Long, status: String = "ACTIVE") = ChatRoom(
        id, "ITEM_GROUP", id, "物品$id", "AVAILABLE", UserSummary(1, "owner", "USER", true, null), null, null,
        "MEMBER", status, null, null, null, unread, at, at,
    )

    @Test
    fun backClosesTheTopmostViewInTheLaddersOrder() {
        stub.server.signIn("amy")
        val item = publish("台灯")
        val viewModel = started()
        viewModel.startEdit(item)
        viewModel.selectItem(item)
        viewModel.openChat(room(99, "2026-01-01", 0))
        viewModel.openAdmin()
        viewModel.openAccountEditor(AccountEditor.PASSWORD)
        viewModel.openContact()
        viewModel.openLegalDocument(LegalDocument.TERMS)
        val closed = mutableListOf<String>()
        repeat(8) {
            val before = viewModel.state
            viewModel.navigateBack()
            val after = viewModel.state
            closed += when {
                before.legalDocument != null && after.legalDocument == null -> "legal"
                before.contactOpen && !after.contactOpen -> "contact"
                before.accountEditor != null && after.accountEditor == null -> "account"
                before.adminOpen && !after.adminOpen -> "admin"
                before.activeChatRoom != null && after.activeChatRoom == null -> "chat"
                before.selectedItem != null && after.selectedItem == null -> "item"
                before.editingItem != null && after.editingItem == null -> "editor:${after.selectedTab}"
                else -> "tab:${after.selectedTab}"
            }
        }
        assertEquals(listOf("legal", "contact", "account", "admin", "chat", "item", "editor:PROFILE", "tab:ITEMS"), closed)
    }

    @Test
    fun pagesCountFromOneAndStopAtTheLastPage() {
        stub.server.signIn("amy")
        listOf("一号", "二号", "三号", "四号").forEach { publish(it) }
        val viewModel = started()
        assertEquals(1 to true, viewModel.state.itemsPage to viewModel.state.itemsHasMore)
        viewModel.loadMoreItems()
        awaitMain { !viewModel.state.itemsLoadingMore }
        assertEquals(listOf("四号", "三号", "二号", "一号"), viewModel.state.items.map { it.title })
        assertEquals(2 to false, viewModel.state.itemsPage to viewModel.state.itemsHasMore)
        viewModel.loadMoreItems()
        assertFalse(viewModel.state.itemsLoadingMore)
        viewModel.applyItemFilters(viewModel.state.itemFilters.copy(keyword = "三"))
        awaitMain { !viewModel.state.itemsLoading }
        assertEquals(listOf("三号") to 1, viewModel.state.items.map { it.title } to viewModel.state.itemsPage)
    }

    @Test
    fun oneItemActionRunsAtATimeAndAFailureLeavesNoneInFlight() {
        stub.server.signIn("bea")
        val theirs = publish("别人的")
        stub.server.signIn("amy")
        val mine = publish("我的")
        val viewModel = started()
        viewModel.offShelfItem(mine)
        viewModel.deleteItem(mine)
        assertEquals(mine.id, viewModel.state.itemActionId)
        awaitMain { viewModel.state.itemActionId == null }
        assertEquals("物品已下架", viewModel.state.operationMessage)
        assertTrue(runBlocking { repository().myItems() }.content.isNotEmpty())

        viewModel.restoreItem(theirs)
        awaitMain { viewModel.state.itemActionId == null }
        assertEquals("只能操作自己的物品", viewModel.state.myItemsError)
    }

    @Test
    fun roomUpdatesKeepTheListNewestFirstAndTheUnreadTotal() {
        val viewModel = started()
        viewModel.handleChatRoomUpdate(room(1, "2026-01-01T10:00", 2))
        viewModel.handleChatRoomUpdate(room(2, "2026-01-02T10:00", 1))
        assertEquals(listOf(2L, 1L) to 3L, viewModel.state.chatRooms.map { it.id } to viewModel.state.chatUnreadCount)
        viewModel.handleChatRoomUpdate(room(1, "2026-01-03T10:00", 5))
        assertEquals(listOf(1L, 2L) to 6L, viewModel.state.chatRooms.map { it.id } to viewModel.state.chatUnreadCount)
        viewModel.handleChatRoomUpdate(room(2, "2026-01-04T10:00", 0, status = "KICKED"))
        assertEquals(listOf(1L) to 5L, viewModel.state.chatRooms.map { it.id } to viewModel.state.chatUnreadCount)
    }

    @Test
    fun lastCredentialsAreKeptByLogoutAndChangesAndGoneWithTheAccount() {
        val viewModel = started()
        viewModel.selectTab(MainTab.PROFILE)
        viewModel.setAuthMode(AuthMode.REGISTER)
        awaitMain { viewModel.state.captcha != null }
        viewModel.submitAuth("amy", "secret1", stub.server.captchaCode(viewModel.state.captcha!!.captchaId)!!)
        awaitMain { viewModel.state.currentUser != null }
        viewModel.changePassword("secret1", "secret2")
        awaitMain { !viewModel.state.accountSubmitting }
        viewModel.logout()
        assertEquals("amy" to "secret2", started().state.let { it.lastUsername to it.lastPassword })

        stub.server.signIn("amy", "secret2", register = false)
        val again = started()
        again.deleteAccount("secret2")
        awaitMain { again.state.currentUser == null }
        assertEquals("" to "", started().state.let { it.lastUsername to it.lastPassword })
    }

    @Test
    fun onlyAManualUpdateCheckSpeaksWhenNothingIsNewer() {
        val viewModel = started()
        assertNull(viewModel.state.operationMessage)
        viewModel.checkForUpdate(true)
        awaitMain { !viewModel.state.updateChecking }
        assertEquals("已是最新版本", viewModel.state.operationMessage)
        viewModel.clearOperationMessage()

        stub.server.signIn("admin", "admin123", register = false)
        val apk = File(app().cacheDir, "a.apk").apply { writeBytes(ByteArray(10) { 1 }) }
        runBlocking { repository().adminPublishAppRelease(BuildConfig.VERSION_CODE.toLong(), "1.0", "", false, android.net.Uri.fromFile(apk)) }
        viewModel.checkForUpdate(false)
        awaitMain { !viewModel.state.updateChecking }
        assertFalse(viewModel.state.updateDialogVisible)
        assertNull(viewModel.state.operationMessage)

        stub.server.shutdown()
        viewModel.checkForUpdate(false)
        awaitMain { !viewModel.state.updateChecking }
        assertNull(viewModel.state.operationMessage)
        viewModel.checkForUpdate(true)
        awaitMain { !viewModel.state.updateChecking }
        assertTrue(viewModel.state.operationMessage != null)
    }
}
