/*
 * Holds fixed Compose content lambdas for the admin screen: titles, field labels, icon-and-text
 * action buttons and dialog buttons. Each lambda is created once, as a property of a singleton
 * object, so every caller reuses the same instance rather than building a new one on each
 * recomposition. Lambdas typed RowScope.() -> Unit fit slots such as Material3 button content,
 * which supply a Row receiver. Plain () -> Unit lambdas fit title, label and text slots. None of
 * them takes parameters or reads state, so what they show changes only by editing the literals
 * here.
 */
package com.talretec.app.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.LockReset
import androidx.compose.material.icons.outlined.Publish
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being internal limits these lambdas to this module, and Kotlin initializes the object once, on
 * first access to any of its properties.
 */
internal object ComposableSingletonsAdminScreenKt {
    val adminTitle: @Composable () -> Unit = {
        Text(
            text = "管理员后台"
        )
    }

    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回"
        )
    }

    /**
     * The icon's contentDescription is null so that accessibility services read only the label
     * next to it. The 4.dp Spacer sets the gap between icon and label, and offShelfText,
     * restoreText and resetPasswordText repeat the same pattern.
     */
    val deleteText: @Composable RowScope.() -> Unit = { ->
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "删除"
        )
    }

    val offShelfText: @Composable RowScope.() -> Unit = { ->
        Icon(
            imageVector = Icons.Outlined.VisibilityOff,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "下架"
        )
    }

    val restoreText: @Composable RowScope.() -> Unit = { ->
        Icon(
            imageVector = Icons.Outlined.Publish,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "恢复"
        )
    }

    val offShelfReasonLabel: @Composable () -> Unit = {
        Text(
            text = "下架原因"
        )
    }

    val offShelfTitle: @Composable () -> Unit = {
        Text(
            text = "管理员下架"
        )
    }

    /**
     * Identical "取消" content appears in cancelOffShelfText, cancelResetText and cancelDeleteText
     * as separate values, so changing one leaves the others unchanged.
     */
    val cancelOffShelfText: @Composable RowScope.() -> Unit = { ->
        Text(
            text = "取消"
        )
    }

    /**
     * This shows the same words as resetPasswordTitle, but adds an icon and needs a RowScope
     * receiver, so the two values cannot be swapped between slot types.
     */
    val resetPasswordText: @Composable RowScope.() -> Unit = { ->
        Icon(
            imageVector = Icons.Outlined.LockReset,
            contentDescription = null
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "重置密码"
        )
    }

    val cancelResetText: @Composable RowScope.() -> Unit = { ->
        Text(
            text = "取消"
        )
    }

    val confirmResetText: @Composable RowScope.() -> Unit = { ->
        Text(
            text = "确认重置"
        )
    }

    val newPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "新密码"
        )
    }

    val resetPasswordTitle: @Composable () -> Unit = {
        Text(
            text = "重置密码"
        )
    }

    val confirmPasswordLabel: @Composable () -> Unit = {
        Text(
            text = "确认新密码"
        )
    }

    val deleteItemTitle: @Composable () -> Unit = {
        Text(
            text = "删除物品？"
        )
    }

    val deleteItemNotice: @Composable () -> Unit = {
        Text(
            text = "图片、群聊和相关记录将一并删除。"
        )
    }

    val cancelDeleteText: @Composable RowScope.() -> Unit = { ->
        Text(
            text = "取消"
        )
    }

    /**
     * This repeats the "删除" wording of deleteText without the icon, so editing one label leaves
     * the other unchanged.
     */
    val confirmDeleteText: @Composable RowScope.() -> Unit = { ->
        Text(
            text = "删除"
        )
    }

    val offShelfReportedText: @Composable RowScope.() -> Unit = { ->
        Text(
            text = "下架物品"
        )
    }

    val dismissReportText: @Composable RowScope.() -> Unit = { ->
        Text(
            text = "忽略"
        )
    }

    val confirmOffShelfText: @Composable RowScope.() -> Unit = { ->
        Text(
            text = "确认"
        )
    }

    /**
     * Unlike the other labels, this one shows the raw field name, and versionNameLabel embeds the
     * sample format 1.1.0 in its text.
     */
    val versionCodeLabel: @Composable () -> Unit = {
        Text(
            text = "versionCode"
        )
    }

    val versionNameLabel: @Composable () -> Unit = {
        Text(
            text = "版本名称，例如 1.1.0"
        )
    }

    val changelogLabel: @Composable () -> Unit = {
        Text(
            text = "更新说明"
        )
    }
}
