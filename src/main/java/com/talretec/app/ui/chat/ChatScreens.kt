/*
 * Renders the chat part of the app with Jetpack Compose: a paged list of chat rooms and a single
 * room's conversation. All data and actions arrive as parameters and callbacks. The screens hold
 * only UI state, such as the draft text, whether the member sheet is open and which member a
 * pending dialog targets. ChatRoomListScreen draws each room through ChatRoomRow, and ChatScreen
 * draws each message through MessageBubble. Private helpers turn a room, a timestamp or a
 * connection state into display text or colour. The room type ("PRIVATE" or "ITEM_GROUP") and the
 * item status (such as "AVAILABLE") decide which titles, controls and actions appear.
 */
package com.talretec.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talretec.app.data.model.ChatMember
import com.talretec.app.data.model.ChatMessage
import com.talretec.app.data.model.ChatRoom
import com.talretec.app.data.model.UserSummary
import com.talretec.app.data.network.ChatConnectionState

/**
 * Chooses one of three layouts: a full-screen spinner, an empty state, or the room list with an
 * optional error row on top and a load-more row at the bottom. Paging state (loading, loadingMore,
 * hasMore) is owned by the caller, which must update it in response to onRefresh and onLoadMore.
 */
@Composable
fun ChatRoomListScreen(
    rooms: List<ChatRoom>,
    currentUser: UserSummary,
    loading: Boolean,
    loadingMore: Boolean,
    hasMore: Boolean,
    error: String?,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onOpenRoom: (ChatRoom) -> Unit,
    modifier: Modifier = Modifier
) {
    // The spinner replaces content only when nothing is loaded yet; during a refresh with rooms
    // already present, the list stays visible.
    if (loading && rooms.isEmpty()) {
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        return
    }

    // Reached only when not loading, so an empty list here means the load finished with no rooms
    // or failed.
    if (rooms.isEmpty()) {
        Column(
            modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(Icons.Outlined.ChatBubbleOutline, null, Modifier.size(54.dp))
            Spacer(Modifier.height(14.dp))
            Text("还没有聊天", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            // A load error takes the place of the hint text, so the user sees why the list is
            // empty and can retry with the button below.
            Text(error ?: "在物品详情点击“我想要”即可加入群聊", color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(18.dp))
            OutlinedButton(onClick = onRefresh, content = ComposableSingletons.refreshText)
        }
        return
    }

    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // When rooms exist, an error is shown above them instead of replacing them, so a failed
        // refresh or page load keeps the rooms already shown.
        if (error != null) {
            item { Text(error, color = MaterialTheme.colorScheme.error) }
        }
        // Room ids serve as LazyColumn keys and must be unique across pages; Compose throws on a
        // duplicate key, so merged pages must not repeat a room.
        items(rooms, key = { it.id }) { room ->
            ChatRoomRow(room, currentUser) { onOpenRoom(room) }
        }
        // The button is disabled while a page is loading, which keeps repeated taps from
        // requesting the same page twice.
        if (hasMore) {
            item {
                TextButton(
                    onClick = onLoadMore,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loadingMore
                ) {
                    if (loadingMore) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("加载更多聊天")
                }
            }
        }
    }
}

/**
 * Builds one room card from four derived strings: a title, a status line, a preview of the last
 * message and a time label, plus an unread badge.
 */
@Composable
internal fun ChatRoomRow(
    room: ChatRoom,
    currentUser: UserSummary,
    onClick: () -> Unit
) {
    // The other party is whichever side the current user is not. recipient is nullable, so for an
    // owner it may be absent, and the title then falls back to a generic label.
    val other = if (room.owner.id == currentUser.id) room.recipient else room.owner
    val title = when (room.type) {
        "PRIVATE" -> other?.username ?: "私聊"
        else -> room.itemTitle ?: "物品群聊"
    }
    // For group rooms, any item status other than "AVAILABLE" or "CLAIMED" falls through to the
    // last branch, which says the item was taken down.
    val status = when (room.type) {
        "PRIVATE" -> room.itemTitle?.let { "关于：$it" } ?: "认领后续沟通"
        else -> when (room.itemStatus) {
            "AVAILABLE" -> "群聊进行中"
            "CLAIMED" -> "物品已认领，群聊已停发"
            else -> "物品已下架，群聊已停发"
        }
    }
    // A null or blank last message falls back to the status text, so the second line is never
    // empty. Messages of type "SYSTEM" get a prefix to set them apart from user text.
    val preview = room.lastMessage?.takeIf { it.isNotBlank() }?.let {
        if (room.lastMessageType == "SYSTEM") "系统：$it" else it
    } ?: status
    Surface(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        tonalElevation = 1.dp
    ) {
        ListItem(
            headlineContent = { Text(title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis) },
            supportingContent = {
                Column {
                    Text(status, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(preview, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            },
            leadingContent = {
                Box(
                    Modifier.size(44.dp).background(
                        MaterialTheme.colorScheme.primaryContainer,
                        RoundedCornerShape(8.dp)
                    ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(if (room.type == "PRIVATE") Icons.Outlined.ChatBubbleOutline else Icons.Outlined.Group, null)
                }
            },
            trailingContent = {
                Column(horizontalAlignment = Alignment.End) {
                    // Shows the last message time when there is one, otherwise the room's last
                    // activity time. If both are null, formatChatTime returns an empty string.
                    Text(formatChatTime(room.lastMessageAt ?: room.lastActivityAt), style = MaterialTheme.typography.labelSmall)
                    if (room.unreadCount > 0) {
                        Spacer(Modifier.height(6.dp))
                        // Counts above 99 are capped for display: 150 shows "99+", while 99 shows
                        // "99". A zero or negative count shows no badge.
                        Badge { Text(if (room.unreadCount > 99) "99+" else room.unreadCount.toString()) }
                    }
                }
            }
        )
    }
}

/**
 * Shows one room: a top bar with the title and connection status, the message list, and a bottom
 * input bar. For item groups it adds a member sheet with kick and claim confirmations. Messages
 * are expected oldest first, since the list auto-scrolls toward the end when a new last message
 * arrives.
 */
@Composable
fun ChatScreen(
    room: ChatRoom,
    currentUser: UserSummary,
    messages: List<ChatMessage>,
    members: List<ChatMember>,
    loading: Boolean,
    loadingEarlier: Boolean,
    hasEarlier: Boolean,
    actionUserId: Long?,
    error: String?,
    connectionState: ChatConnectionState,
    onBack: () -> Unit,
    onReconnect: () -> Unit,
    onLoadEarlier: () -> Unit,
    onSend: (String) -> Unit,
    onKick: (ChatMember) -> Unit,
    onClaim: (ChatMember) -> Unit
) {
    // The draft is saved across configuration changes and keyed by room.id, so opening another
    // room starts with an empty field. The sheet and dialog flags below use plain remember and
    // reset on recreation.
    var input by rememberSaveable(room.id) { mutableStateOf("") }
    var showMembers by remember { mutableStateOf(false) }
    var kickTarget by remember { mutableStateOf<ChatMember?>(null) }
    var claimTarget by remember { mutableStateOf<ChatMember?>(null) }
    val listState = rememberLazyListState()
    // Private chats always accept messages; group chats accept them only while the item is
    // "AVAILABLE". This flag controls both the input row and the reconnect button.
    val sendable = room.type == "PRIVATE" || room.itemStatus == "AVAILABLE"
    // Only the owner of an item group gets member actions; the owner of a private room does not.
    val isGroupOwner = room.type == "ITEM_GROUP" && room.owner.id == currentUser.id

    // Keyed on the last message id, so the list scrolls when a message is appended but not when
    // earlier messages are prepended, because the last id stays the same. An empty list does
    // nothing.
    LaunchedEffect(messages.lastOrNull()?.id) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(roomTitle(room, currentUser), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            connectionLabel(connectionState),
                            style = MaterialTheme.typography.labelSmall,
                            color = connectionColor(connectionState)
                        )
                    }
                },
                navigationIcon = { IconButton(onClick = onBack, content = ComposableSingletons.backIcon) },
                actions = {
                    if (room.type == "ITEM_GROUP") {
                        IconButton(onClick = { showMembers = true }, content = ComposableSingletons.membersIcon)
                    }
                }
            )
        },
        bottomBar = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .navigationBarsPadding()
                    .imePadding()
            ) {
                // The reconnect button appears only when disconnected. While the state is
                // CONNECTING, neither it nor an enabled send button is available.
                if (connectionState == ChatConnectionState.DISCONNECTED && sendable) {
                    TextButton(onClick = onReconnect, modifier = Modifier.align(Alignment.CenterHorizontally), content = ComposableSingletons.reconnectText)
                }
                if (sendable) {
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // An edit that would push the text past 1000 characters is dropped whole
                        // rather than cut: pasting 20 characters into 990 leaves the field at 990.
                        OutlinedTextField(
                            value = input,
                            onValueChange = { if (it.length <= 1000) input = it },
                            modifier = Modifier.weight(1f),
                            placeholder = ComposableSingletons.messagePlaceholder,
                            maxLines = 4
                        )
                        Spacer(Modifier.width(6.dp))
                        // The raw, untrimmed text is handed to onSend and the field is cleared at
                        // once, whatever the send result. Sending requires non-blank text and a
                        // CONNECTED state.
                        IconButton(
                            onClick = { onSend(input); input = "" },
                            enabled = input.isNotBlank() && connectionState == ChatConnectionState.CONNECTED,
                            content = ComposableSingletons.sendIcon
                        )
                    }
                } else {
                    Text(
                        "物品已认领或下架，群聊不能继续发言",
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    ) { innerPadding ->
        if (loading) {
            Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Returns only from the Scaffold content lambda, so the member sheet and the dialogs
            // below are still composed while loading.
            return@Scaffold
        }
        LazyColumn(
            Modifier.fillMaxSize().padding(innerPadding),
            state = listState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (error != null) {
                item { Text(error, color = MaterialTheme.colorScheme.error) }
            }
            // The load-earlier row sits above the messages; the caller is expected to prepend the
            // older messages it fetches.
            if (hasEarlier) {
                item {
                    TextButton(onClick = onLoadEarlier, modifier = Modifier.fillMaxWidth(), enabled = !loadingEarlier) {
                        if (loadingEarlier) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        else Text("加载更早消息")
                    }
                }
            }
            items(messages, key = { it.id }) { message ->
                MessageBubble(message, currentUser)
            }
        }
    }

    if (showMembers) {
        ModalBottomSheet(onDismissRequest = { showMembers = false }) {
            Text("群成员（${members.size}）", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            members.forEach { member ->
                ListItem(
                    headlineContent = { Text(member.user.username) },
                    supportingContent = { Text(if (member.role == "OWNER") "群主" else "成员") },
                    trailingContent = {
                        if (isGroupOwner && member.user.id != currentUser.id) {
                            // Shown only to the group owner, and never on the owner's own row.
                            // Claiming is offered only while the item is "AVAILABLE"; removing a
                            // member is offered in every item status.
                            Row(verticalAlignment = Alignment.Top) {
                                if (room.itemStatus == "AVAILABLE") {
                                    TextButton(onClick = { claimTarget = member }, content = ComposableSingletons.claimText)
                                }
                                // While actionUserId matches this member, a spinner replaces the
                                // icon, but the button stays clickable.
                                IconButton(onClick = { kickTarget = member }) {
                                    if (actionUserId == member.user.id) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
                                    else Icon(Icons.Outlined.PersonRemove, "移出群聊")
                                }
                            }
                        }
                    }
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The target is cleared before onKick is called, so the dialog closes on confirm and does not
    // wait for the result.
    kickTarget?.let { member ->
        AlertDialog(
            onDismissRequest = { kickTarget = null },
            title = { Text("移出 ${member.user.username}？") },
            text = ComposableSingletons.kickNotice,
            confirmButton = {
                TextButton(onClick = { kickTarget = null; onKick(member) }, content = ComposableSingletons.confirmKickText)
            },
            dismissButton = { TextButton(onClick = { kickTarget = null }, content = ComposableSingletons.cancelKickText) }
        )
    }

    // Confirming a claim also closes the member sheet, because the item is no longer available
    // afterwards and the claim buttons would be stale.
    claimTarget?.let { member ->
        AlertDialog(
            onDismissRequest = { claimTarget = null },
            title = { Text("赠送给 ${member.user.username}？") },
            text = ComposableSingletons.claimNotice,
            confirmButton = {
                TextButton(onClick = { claimTarget = null; showMembers = false; onClaim(member) }, content = ComposableSingletons.confirmClaimText)
            },
            dismissButton = { TextButton(onClick = { claimTarget = null }, content = ComposableSingletons.cancelClaimText) }
        )
    }
}

/**
 * Messages of type "SYSTEM" are drawn as plain full-width text. Other messages become bubbles
 * aligned right for the current user and left for others; only others' bubbles carry a sender
 * name.
 */
@Composable
internal fun MessageBubble(
    message: ChatMessage,
    currentUser: UserSummary
) {
    if (message.type == "SYSTEM") {
        Text(
            message.content,
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium
        )
        return
    }

    // A message with a null sender never counts as the current user's own. It is shown on the left
    // under a fallback name.
    val mine = message.sender?.id == currentUser.id
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            if (!mine) {
                Text(message.sender?.username ?: "未知用户", style = MaterialTheme.typography.labelSmall)
            }
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp
            ) {
                Text(
                    message.content,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp)
                )
            }
        }
    }
}

/**
 * Item groups use the item title. Private rooms use the other party's name and append " · " plus
 * the item title when there is one, giving "name · title".
 */
private fun roomTitle(room: ChatRoom, currentUser: UserSummary): String {
    if (room.type == "ITEM_GROUP") return room.itemTitle ?: "物品群聊"
    val other = if (room.owner.id == currentUser.id) room.recipient?.username ?: "私聊" else room.owner.username
    return room.itemTitle?.let { "$other · $it" } ?: other
}

// ISO timestamps ("yyyy-MM-ddTHH:mm...") are shortened to "MM-dd HH:mm"; anything else is shown as is.
private fun formatChatTime(value: String?): String {
    if (value.isNullOrBlank()) return ""
    // Needs at least 16 characters and 'T' at index 10. It then keeps characters 5–9 (month-day)
    // and 11–15 (hour:minute), joined by a space. Null or blank input gives an empty string.
    return if (value.length >= 16 && value[10] == 'T') value.substring(5, 10) + " " + value.substring(11, 16) else value
}

/**
 * The when has no else branch, so adding a ChatConnectionState constant fails to compile until it
 * gets a label here and a colour below.
 */
private fun connectionLabel(state: ChatConnectionState): String = when (state) {
    ChatConnectionState.CONNECTING -> "连接中"
    ChatConnectionState.CONNECTED -> "实时在线"
    ChatConnectionState.DISCONNECTED -> "已断开"
}

@Composable
private fun connectionColor(state: ChatConnectionState): Color = when (state) {
    ChatConnectionState.CONNECTING -> MaterialTheme.colorScheme.tertiary
    ChatConnectionState.CONNECTED -> MaterialTheme.colorScheme.primary
    ChatConnectionState.DISCONNECTED -> MaterialTheme.colorScheme.error
}
