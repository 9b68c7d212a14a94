package com.talretec.app.ui.auth

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talretec.app.AuthMode
import com.talretec.app.LegalDocument
import com.talretec.app.data.model.CaptchaResponse

/** Sign-in and registration form: username, password and a single-use captcha. */
@Composable
fun AuthScreen(
    authMode: AuthMode,
    captcha: CaptchaResponse?,
    captchaLoading: Boolean,
    authSubmitting: Boolean,
    authError: String?,
    lastUsername: String,
    lastPassword: String,
    onSetAuthMode: (AuthMode) -> Unit,
    onRefreshCaptcha: () -> Unit,
    onSubmitAuth: (String, String, String) -> Unit,
    onOpenLegalDocument: (LegalDocument) -> Unit,
    onOpenContact: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var username by rememberSaveable(lastUsername) { mutableStateOf(lastUsername) }
    var password by rememberSaveable(lastPassword) { mutableStateOf(lastPassword) }
    var code by rememberSaveable(captcha?.captchaId) { mutableStateOf("") }
    val captchaImage = remember(captcha) {
        captcha?.let { Base64.decode(it.imageBase64, Base64.DEFAULT) }
            ?.let { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }
    }
    Column(modifier.verticalScroll(rememberScrollState()).padding(24.dp)) {
        Text(if (authMode == AuthMode.LOGIN) "欢迎回来" else "创建账号", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(selected = authMode == AuthMode.LOGIN, onClick = { onSetAuthMode(AuthMode.LOGIN) }, label = { Text("登录") })
            FilterChip(selected = authMode == AuthMode.REGISTER, onClick = { onSetAuthMode(AuthMode.REGISTER) }, label = { Text("注册") })
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = username, onValueChange = { username = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = ComposableSingletonsAuthScreen.usernameLabel, leadingIcon = ComposableSingletonsAuthScreen.personIcon,
        )
        OutlinedTextField(
            value = password, onValueChange = { password = it }, modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = ComposableSingletonsAuthScreen.passwordLabel, leadingIcon = ComposableSingletonsAuthScreen.lockIcon,
            visualTransformation = PasswordVisualTransformation(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = code, onValueChange = { code = it }, modifier = Modifier.weight(1f), singleLine = true,
                label = ComposableSingletonsAuthScreen.codeLabel,
            )
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(width = 110.dp, height = 40.dp), contentAlignment = Alignment.Center) {
                when {
                    captchaLoading -> CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
                    captchaImage != null -> Image(captchaImage, contentDescription = "验证码图片", modifier = Modifier.fillMaxWidth())
                }
            }
            IconButton(onClick = onRefreshCaptcha, enabled = !captchaLoading, content = ComposableSingletonsAuthScreen.refreshIcon)
        }
        if (authError != null) Text(authError, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = { onSubmitAuth(username, password, code) },
            enabled = !authSubmitting && username.isNotBlank() && password.isNotBlank() && code.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
        ) {
            if (authSubmitting) CircularProgressIndicator(Modifier.size(22.dp), strokeWidth = 2.dp)
            else Text(if (authMode == AuthMode.LOGIN) "登录" else "注册并登录")
        }
        Spacer(Modifier.height(12.dp))
        Row {
            TextButton(onClick = { onOpenLegalDocument(LegalDocument.TERMS) }, content = ComposableSingletonsAuthScreen.termsText)
            TextButton(onClick = { onOpenLegalDocument(LegalDocument.PRIVACY) }, content = ComposableSingletonsAuthScreen.privacyText)
        }
        TextButton(onClick = onOpenContact, content = ComposableSingletonsAuthScreen.supportText)
    }
}
