/*
 * Renders a scrollable contact page under a top bar with a back action, showing a support heading,
 * a square QR image, a WeChat ID and a button that copies that ID. The composable reads the
 * Android context during composition and hands it to copyWechatId, which puts the ID on the
 * clipboard and shows a toast. The ID constant feeds both the visible label and the copied text.
 */
package com.talretec.app.ui.contact

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.talretec.app.R

/**
 * The label and the clipboard copy both read this one value, so they cannot disagree.
 */
private const val WECHAT_ID = "example_service"

/**
 * TopAppBar is an experimental Material3 API, so this opt-in is needed for it to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ContactScreen(onBack: () -> Unit) {
    // LocalContext can only be read during composition, so it is read here; the button's click
    // lambda runs later and uses this captured value.
    val context = LocalContext.current
    // The modifier order matters: the scaffold padding comes first so content starts below the top
    // bar, then scrolling, then the 24/20 dp padding, which scrolls along with the content.
    Scaffold(topBar = {
        TopAppBar(title = { Text("联系与帮助") }, navigationIcon = {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回") }
        })
    }) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            // The icon is decorative, so it has a null content description and screen readers skip
            // it.
            Icon(
                Icons.Outlined.SupportAgent,
                null,
                tint = MaterialTheme.colorScheme.primary
            )
            Spacer(Modifier.height(10.dp))
            Text(
                "微信客服",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "问题反馈、违规举报、账号申诉和账号注销咨询",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(20.dp))
            // The width is capped at 320 dp, and aspectRatio(1f) makes the height equal the width.
            // On a 360 dp screen the width is 360 − 48 = 312, giving a 312×312 image. Fit keeps
            // the whole code visible.
            Image(
                painter = painterResource(R.drawable.wechat),
                contentDescription = "无价之宝客服微信二维码",
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .fillMaxWidth()
                    .aspectRatio(1f),
                contentScale = ContentScale.Fit
            )
            Spacer(Modifier.height(16.dp))
            Text("微信号：$WECHAT_ID", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            // The button uses the same 320 dp cap as the image, so the two line up in width.
            OutlinedButton(
                onClick = { copyWechatId(context) },
                modifier = Modifier
                    .widthIn(max = 320.dp)
                    .fillMaxWidth()
            ) {
                // The text beside the icon already labels the button, so the icon needs no
                // description.
                Icon(Icons.Outlined.ContentCopy, null)
                Spacer(Modifier.width(8.dp))
                Text("复制微信号")
            }
            Spacer(Modifier.height(18.dp))
            Text(
                "添加时请备注：无价之宝 + 用户名",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/**
 * Copies the ID as plain text through the system ClipboardManager. The first argument to
 * newPlainText is only the clip's label, not the pasted content.
 */
private fun copyWechatId(context: Context) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("微信号", WECHAT_ID))
    // A short toast is the only sign the copy worked.
    Toast.makeText(context, "微信号已复制", Toast.LENGTH_SHORT).show()
}
