/*
 * Launches MainActivity against the stub server, waits until a known text is shown, checks that a
 * second text exists, and then writes the root node's rendered image to a PNG file.
 */
package com.talretec.app

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app: MainActivity under Robolectric against the stand-in server, and saves its first
 * screen as target/start.png (README: mvn test -Dtest=StartScreenshot).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenshot {
    private val stub = StubServerRule()
    private val compose = createEmptyComposeRule()

    /**
     * The stub server is the outer rule, so it is listening before the compose rule and the
     * activity start, and it shuts down only after they are torn down.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun start() {
        launchMain()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("没有找到物品")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("首页").assertExists()
        File("target/start.png").outputStream().use {
            // PNG is lossless, so the quality argument of 100 is ignored; the relative path
            // resolves against the test's working directory.
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
