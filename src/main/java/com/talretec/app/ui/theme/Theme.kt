/*
 * Runs the app's content inside MaterialTheme with its default colors, typography and shapes.
 */
package com.talretec.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun 无价之宝Theme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
