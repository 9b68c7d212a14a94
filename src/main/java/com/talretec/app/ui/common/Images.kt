package com.talretec.app.ui.common

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import com.talretec.app.BuildConfig

/** A server image; a relative url is resolved against the API base url. */
@Composable
fun RemoteImage(url: String, contentDescription: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    AsyncImage(model = absoluteUrl(url), contentDescription = contentDescription, modifier = modifier, contentScale = contentScale)
}

/** A picked image, read from its content Uri. */
@Composable
fun LocalUriImage(uri: Uri, contentDescription: String?, modifier: Modifier = Modifier) {
    AsyncImage(model = uri, contentDescription = contentDescription, modifier = modifier, contentScale = ContentScale.Crop)
}

fun absoluteUrl(url: String): String = if (url.startsWith("http")) url else BuildConfig.API_BASE_URL.trimEnd('/') + "/" + url.trimStart('/')
