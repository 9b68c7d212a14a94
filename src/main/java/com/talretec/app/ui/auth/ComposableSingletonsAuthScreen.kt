/*
 * Holds fixed composable lambdas that supply text and icon slot content, each declared once as a
 * val on a singleton object. Because of that, the same lambda instance is handed out on every
 * composition instead of a new one each time.
 */
package com.talretec.app.ui.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsAuthScreen {
    val usernameLabel: @Composable () -> Unit = {
        Text("用户名")
    }

    val personIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Person, contentDescription = null)
    }

    val passwordLabel: @Composable () -> Unit = {
        Text("密码")
    }

    val lockIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Lock, contentDescription = null)
    }

    val codeLabel: @Composable () -> Unit = {
        Text("验证码")
    }

    /**
     * Unlike the other icons, this one carries a content description, so accessibility services
     * can announce it; the null ones are treated as decorative.
     */
    val refreshIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Refresh, contentDescription = "刷新验证码")
    }

    /**
     * The RowScope receiver lets these lambdas fill row-scoped content slots.
     */
    val termsText: @Composable RowScope.() -> Unit = {
        Text("使用条款")
    }

    val privacyText: @Composable RowScope.() -> Unit = {
        Text("隐私政策")
    }

    /**
     * Icon and text sit side by side in the row, and the Spacer keeps a 6 dp gap between them.
     */
    val supportText: @Composable RowScope.() -> Unit = {
        Icon(
          imageVector = Icons.Outlined.SupportAgent,
          contentDescription = null,
        )
        Spacer(Modifier.width(6.dp))
        Text("联系与帮助")
    }
}
