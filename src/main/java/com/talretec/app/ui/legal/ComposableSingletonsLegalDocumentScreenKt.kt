/*
 * Holds one composable lambda that draws an auto-mirrored outlined back arrow with a content
 * description.
 */
package com.talretec.app.ui.legal

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsLegalDocumentScreenKt {
    /**
     * Created once with the object, so every caller shares this lambda.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Outlined.ArrowBack,
            contentDescription = "返回",
        )
    }
}
