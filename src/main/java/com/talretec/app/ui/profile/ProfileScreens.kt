/*
 * Profile tab. Without a signed-in user it renders AuthScreen with the auth state and callbacks
 * and returns. Otherwise, one LazyColumn holds the account header, actions, the user's own items
 * and legal links. Destructive steps need confirmation: deleteTarget and unclaimTarget hold the
 * item awaiting confirmation and are shared with the row builder. Account deletion uses a locally
 * toggled dialog, while username and password edits appear whenever the caller passes an
 * accountEditor. MyItemCard builds a menu whose entries depend on the item status and shows a
 * spinner in place of the menu button while its item is acted on.
 */
package com.talretec.app.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talretec.app.AccountEditor
import com.talretec.app.AuthMode
import com.talretec.app.LegalDocument
import com.talretec.app.data.model.CaptchaResponse
import com.talretec.app.data.model.Item
import com.talretec.app.data.model.UserSummary
import com.talretec.app.ui.auth.AuthScreen
import com.talretec.app.ui.common.RemoteImage
import com.talretec.app.ui.profile.`ComposableSingletons$ProfileScreenKt` as Singletons

@Composable
fun ProfileScreen(
    user: UserSummary?,
    authMode: AuthMode,
    captcha: CaptchaResponse?,
    captchaLoading: Boolean,
    authSubmitting: Boolean,
    authError: String?,
    lastUsername: String,
    lastPassword: String,
    accountEditor: AccountEditor?,
    accountSubmitting: Boolean,
    accountError: String?,
    deletionSubmitting: Boolean,
    deletionError: String?,
    myItems: List<Item>,
    myItemsLoading: Boolean,
    myItemsError: String?,
    itemActionId: Long?,
    updateChecking: Boolean,
    onSetAuthMode: (AuthMode) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSubmitAuth: (String, String, String) -> Unit,
    onOpenAccountEditor: (AccountEditor) -> Unit,
    onCloseAccountEditor: () -> Unit,
    onChangeUsername: (String, String) -> Unit,
    onChangePassword: (String, String) -> Unit,
    onDeleteAccount: (String) -> Unit,
    onClearDeletionError: () -> Unit,
    onOpenLegalDocument: (LegalDocument) -> Unit,
    onOpenContact: () -> Unit,
    onOpenPublish: () -> Unit,
    onEditItem: (Item?) -> Unit,
    onDeleteItem: (Item) -> Unit,
    onOffShelfItem: (Item) -> Unit,
    onRestoreItem: (Item) -> Unit,
    onUnclaimItem: (Item) -> Unit,
    onRefreshMyItems: () -> Unit,
    onOpenAdmin: () -> Unit,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The early return comes before any remember call, so signing in or out does not shift the
    // state slots used below.
    if (user == null) {
        AuthScreen(
            authMode, captcha, captchaLoading, authSubmitting, authError, lastUsername, lastPassword,
            onSetAuthMode, onRefreshCaptcha, onSubmitAuth, onOpenLegalDocument, onOpenContact, modifier,
        )
        return
    }
    // These are kept as state objects rather than delegated values, so ProfileItemContent can set
    // them from a row and the dialogs below react.
    val deleteTarget = remember { mutableStateOf<Item?>(null) }
    val unclaimTarget = remember { mutableStateOf<Item?>(null) }
    var deletionOpen by remember { mutableStateOf(false) }
    LazyColumn(modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(user.username, style = MaterialTheme.typography.headlineSmall)
                    // Any role other than the exact string "ADMIN" is shown as a normal user; the
                    // same check gates the admin button.
                    Text(if (user.role == "ADMIN") "管理员" else "普通用户", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = onLogout, content = Singletons.`lambda$1037459538`)
            }
        }
        item { Button(onClick = onOpenPublish, modifier = Modifier.fillMaxWidth(), content = Singletons.`lambda$1955433037`) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { onOpenAccountEditor(AccountEditor.USERNAME) }, content = Singletons.`lambda$370353350`)
                OutlinedButton(onClick = { onOpenAccountEditor(AccountEditor.PASSWORD) }, content = Singletons.`lambda$_1731204817`)
            }
        }
        if (user.role == "ADMIN") {
            item { OutlinedButton(onClick = onOpenAdmin, modifier = Modifier.fillMaxWidth(), content = Singletons.`lambda$1669437543`) }
        }
        item {
            // While checking, the button is disabled and the spinner replaces the label, so a
            // second check cannot start.
            OutlinedButton(onClick = onCheckUpdate, enabled = !updateChecking, modifier = Modifier.fillMaxWidth()) {
                if (updateChecking) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("检查更新")
            }
        }
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("我的发布", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onRefreshMyItems, enabled = !myItemsLoading, content = Singletons.`lambda$967826136`)
            }
        }
        // An error is shown in addition to, not instead of, the placeholders and rows below.
        if (myItemsError != null) item { Text(myItemsError, color = MaterialTheme.colorScheme.error) }
        // The loading placeholder appears only when there are no items yet. The empty placeholder
        // appears only when loading is false, so at most one of the two is shown.
        if (myItemsLoading && myItems.isEmpty()) {
            item(content = Singletons.`lambda$38275586`)
        } else if (myItems.isEmpty()) {
            item(content = Singletons.`lambda$2114858681`)
        }
        // Rows are keyed by item id, which must be unique in myItems. itemActionId is passed to
        // every row builder with both confirmation holders.
        items(
            count = myItems.size,
            key = ProfileItemKey({ it.id }, myItems),
            contentType = ProfileItemContentType(ProfileItemDefaultKey, myItems),
        ) { index ->
            ProfileItemContent(myItems, itemActionId, onEditItem, onOffShelfItem, onRestoreItem, deleteTarget, unclaimTarget)(this, index)
        }
        item {
            Row {
                TextButton(onClick = { onOpenLegalDocument(LegalDocument.TERMS) }, content = Singletons.`lambda$986036984`)
                TextButton(onClick = { onOpenLegalDocument(LegalDocument.PRIVACY) }, content = Singletons.`lambda$450600481`)
                TextButton(onClick = onOpenContact, content = Singletons.`lambda$_1197031109`)
            }
        }
        item { TextButton(onClick = { deletionOpen = true }, content = Singletons.`lambda$_1090964796`) }
        item(content = Singletons.`lambda$713496311`)
    }

    // The dialog shows while a target is set. Confirm clears the target before calling
    // onDeleteItem, so the dialog closes even while the request runs.
    deleteTarget.value?.let { item ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            confirmButton = { TextButton(onClick = { deleteTarget.value = null; onDeleteItem(item) }, content = Singletons.`lambda$494835104`) },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }, content = Singletons.`lambda$1448607326`) },
            title = Singletons.`lambda$_164444231`,
            text = Singletons.`lambda$_1835041768`,
        )
    }
    // This follows the same confirm-then-clear order as deletion, calling onUnclaimItem.
    unclaimTarget.value?.let { item ->
        AlertDialog(
            onDismissRequest = { unclaimTarget.value = null },
            confirmButton = { TextButton(onClick = { unclaimTarget.value = null; onUnclaimItem(item) }, content = Singletons.`lambda$258111881`) },
            dismissButton = { TextButton(onClick = { unclaimTarget.value = null }, content = Singletons.`lambda$2005183175`) },
            title = Singletons.`lambda$_1949136542`,
            text = Singletons.`lambda$_1075600895`,
        )
    }
    if (deletionOpen) {
        // The password is remembered inside the if block, so it is discarded when the dialog
        // closes and every reopening starts blank.
        var password by remember { mutableStateOf("") }
        // Closing also clears the deletion error, so an old failure is not shown the next time the
        // dialog opens.
        val close = { deletionOpen = false; onClearDeletionError() }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(onClick = { onDeleteAccount(password) }, enabled = password.isNotBlank() && !deletionSubmitting) {
                    if (deletionSubmitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    else Text("确认注销", color = MaterialTheme.colorScheme.error)
                }
            },
            dismissButton = { TextButton(onClick = close, enabled = !deletionSubmitting, content = Singletons.`lambda$1854996260`) },
            title = Singletons.`lambda$276319977`,
            text = {
                Column {
                    Text("注销后账号和发布的物品将被删除，且无法恢复。")
                    OutlinedTextField(
                        value = password, onValueChange = { password = it }, singleLine = true, label = { Text("当前密码") },
                        leadingIcon = Singletons.`lambda$207886810`, visualTransformation = PasswordVisualTransformation(),
                    )
                    if (deletionError != null) Text(deletionError, color = MaterialTheme.colorScheme.error)
                }
            },
        )
    }
    // Visibility is owned by the caller: the dialog stays until accountEditor becomes null through
    // onCloseAccountEditor or other caller code.
    if (accountEditor != null) {
        AccountEditorDialog(accountEditor, accountSubmitting, accountError, onCloseAccountEditor, onChangeUsername, onChangePassword)
    }
}

@Composable
private fun AccountEditorDialog(
    editor: AccountEditor,
    submitting: Boolean,
    error: String?,
    onClose: () -> Unit,
    onChangeUsername: (String, String) -> Unit,
    onChangePassword: (String, String) -> Unit,
) {
    // All fields are keyed on editor, so switching between username and password editing starts
    // with empty fields.
    var value by remember(editor) { mutableStateOf("") }
    var confirm by remember(editor) { mutableStateOf("") }
    var currentPassword by remember(editor) { mutableStateOf("") }
    val username = editor == AccountEditor.USERNAME
    // The mismatch flag waits until something is typed in the confirm field. For example, value
    // "abc" with confirm "" gives false, and confirm "ab" gives true. It is always false for
    // username edits.
    val mismatch = !username && confirm.isNotEmpty() && confirm != value
    @Composable
    fun passwordField(text: String, label: String, onChange: (String) -> Unit, isError: Boolean = false) = OutlinedTextField(
        value = text, onValueChange = onChange, singleLine = true, label = { Text(label) }, isError = isError,
        leadingIcon = Singletons.`lambda$207886810`, visualTransformation = PasswordVisualTransformation(),
    )
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = { if (username) onChangeUsername(value, currentPassword) else onChangePassword(currentPassword, value) },
                enabled = !submitting && value.isNotBlank() && currentPassword.isNotBlank() && (username || confirm == value),
            ) {
                if (submitting) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp) else Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = onClose, content = if (username) Singletons.`lambda$1994955669` else Singletons.`lambda$_1655753941`)
        },
        title = if (username) Singletons.`lambda$300631152` else Singletons.`lambda$_741672272`,
        text = {
            Column {
                // Both forms ask for the current password, but it comes after the name in the
                // username form and first in the password form.
                if (username) {
                    OutlinedTextField(value = value, onValueChange = { value = it }, singleLine = true, label = Singletons.`lambda$128080319`)
                    passwordField(currentPassword, "当前密码", { currentPassword = it })
                } else {
                    passwordField(currentPassword, "当前密码", { currentPassword = it })
                    passwordField(value, "新密码", { value = it })
                    passwordField(confirm, "确认新密码", { confirm = it }, isError = mismatch)
                    if (mismatch) Text("两次输入的新密码不一致", color = MaterialTheme.colorScheme.error)
                }
                if (error != null) Text(error, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/**
 * A CLAIMED item with no claimedBy shows an empty name. For other statuses, the off-shelf reason
 * follows a colon only when present, and every status not listed falls to the off-shelf text.
 */
private fun statusText(item: Item) = when (item.status) {
    "AVAILABLE" -> "展示中"
    "CLAIMED" -> "已赠送给 ${item.claimedBy?.username.orEmpty()}"
    else -> "已下架" + (item.offShelfReason?.let { "：$it" } ?: "")
}

/** One of my items, with its menu; the row in action shows a spinner instead. */
@Composable
internal fun MyItemCard(
    item: Item,
    isActing: Boolean,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onOffShelf: () -> Unit,
    onRestore: () -> Unit,
    onCancelClaim: () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            item.images.firstOrNull()?.let { RemoteImage(url = it.thumbnailUrl, contentDescription = item.title, modifier = Modifier.size(64.dp)) }
            Spacer(Modifier.size(10.dp))
            Column(Modifier.weight(1f)) {
                Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(statusText(item), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Box {
                if (isActing) {
                    CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = { menuOpen = true }, content = Singletons.`lambda$_1588923034`)
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Each entry closes the menu before running its action.
                    fun choose(action: () -> Unit): () -> Unit = { menuOpen = false; action() }
                    // Entries by status: AVAILABLE gives edit, off-shelf and delete; OFF_SHELF
                    // gives edit, restore and delete; CLAIMED gives cancel-claim and delete. Any
                    // other status gives edit and delete, and delete is offered for every status.
                    if (item.status != "CLAIMED") {
                        DropdownMenuItem(text = Singletons.`lambda$2102299279`, leadingIcon = Singletons.`lambda$2121490578`, onClick = choose(onEdit))
                    }
                    if (item.status == "AVAILABLE") {
                        DropdownMenuItem(text = Singletons.`lambda$1183108458`, leadingIcon = Singletons.`lambda$381959085`, onClick = choose(onOffShelf))
                    }
                    if (item.status == "OFF_SHELF") {
                        DropdownMenuItem(text = Singletons.`lambda$_713065965`, leadingIcon = Singletons.`lambda$_1818467434`, onClick = choose(onRestore))
                    }
                    if (item.status == "CLAIMED") {
                        DropdownMenuItem(text = Singletons.`lambda$520998322`, leadingIcon = Singletons.`lambda$_584403147`, onClick = choose(onCancelClaim))
                    }
                    DropdownMenuItem(text = Singletons.`lambda$_461535418`, leadingIcon = Singletons.`lambda$801433737`, onClick = choose(onDelete))
                }
            }
        }
    }
}
