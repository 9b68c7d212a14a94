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
    /**
     * RowScope lambdas fill button content slots, so their children are laid out in a row; the
     * plain lambdas fit icon, placeholder or dialog text slots.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Text(text = "刷新")
    }

    /**
     * The icon has no content description because the text beside it already labels the button for
     * accessibility.
     */
    val lambda2: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Outlined.Refresh, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text(text = "重新连接")
    }

    val lambda3: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }

    val lambda4: @Composable () -> Unit = { Icon(imageVector = Icons.Outlined.Group, contentDescription = "群成员") }

    val lambda5: @Composable () -> Unit = { Text(text = "输入消息") }

    val lambda6: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Outlined.Send, contentDescription = "发送") }

    val lambda7: @Composable RowScope.() -> Unit = {
        Text(text = "赠送")
    }

    /**
     * This warns that removal is permanent: the user can never rejoin this item's group chat.
     */
    val lambda8: @Composable () -> Unit = { Text(text = "移出后，该用户将永远不能再次加入这个物品群聊。") }

    val lambda9: @Composable RowScope.() -> Unit = {
        Text(text = "确认移出")
    }

    val lambda10: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * The text lists what confirming does: the item becomes claimed, the group chat stops
     * accepting messages, and a private chat opens between the two users.
     */
    val lambda11: @Composable () -> Unit = { Text(text = "确认后物品变为已认领，群聊停止发言，并创建你们之间的私聊。") }

    val lambda12: @Composable RowScope.() -> Unit = {
        Text(text = "确认赠送")
    }

    /**
     * Same content as lambda10, kept as a separate value for the second dialog.
     */
    val lambda13: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }
}
