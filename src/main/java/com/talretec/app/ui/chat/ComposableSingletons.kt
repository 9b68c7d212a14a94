/*
 * Holds fixed Compose content with Chinese labels, icons and notices for the chat screens'
 * buttons, top bar, message field and two confirmation dialogs, one for removing a member and one
 * for giving away the item. Each value is built once when the object initializes and keeps no
 * state, so any caller can reuse the same lambda.
 */
package com.talretec.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, stateless composable lambdas used by the chat screens.
internal object ComposableSingletons {
    val refreshText: @Composable RowScope.() -> Unit = {
        Text(text = "刷新")
    }

    /**
     * The RowScope receiver fits a Row-based slot such as a button's content, and the 6 dp spacer
     * separates the refresh icon from the "reconnect" label.
     */
    val reconnectText: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(text = "重新连接")
    }

    /**
     * Screen readers announce this icon as "back", and the AutoMirrored icon flips in
     * right-to-left layouts.
     */
    val backIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }

    val membersIcon: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Group, contentDescription = "群成员") }

    val messagePlaceholder: @Composable () -> Unit = { Text(text = "输入消息") }

    val sendIcon: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.Send, contentDescription = "发送") }

    val claimText: @Composable RowScope.() -> Unit = {
        Text(text = "赠送")
    }

    /**
     * Warns that a removed user can never rejoin this item's group chat.
     */
    val kickNotice: @Composable () -> Unit = { Text(text = "移出后，该用户将永远不能再次加入这个物品群聊。") }

    val confirmKickText: @Composable RowScope.() -> Unit = {
        Text(text = "确认移出")
    }

    val cancelKickText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * States that confirming marks the item as claimed, stops posting in the group chat and opens
     * a private chat between the two users.
     */
    val claimNotice: @Composable () -> Unit = { Text(text = "确认后物品变为已认领，群聊停止发言，并创建你们之间的私聊。") }

    val confirmClaimText: @Composable RowScope.() -> Unit = {
        Text(text = "确认赠送")
    }

    /**
     * Same content as cancelKickText, kept as a separate value for the second dialog.
     */
    val cancelClaimText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }
}
