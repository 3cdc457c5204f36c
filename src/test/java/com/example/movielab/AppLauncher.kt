package com.example.movielab

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Starts MovieLab (the real MovieLabApp and MainActivity) under Robolectric against the stand-ins,
 * waits until the first screen has loaded, writes target/screenshot.png and prints the texts on
 * screen (also kept in target/screen.txt). Run by start.sh; not part of `mvn test`. The
 * environment variable MOVIELAB_ROUTE (source_management, favorite or history) opens that route
 * first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    // A route opens the way the app opens it: by tapping these texts in turn.
    private val paths = mapOf(
        "source_management" to listOf("关于", "站源管理"),
        "favorite" to listOf("关于", "我的收藏"),
        "history" to listOf("关于", "播放历史"),
    )

    @Test
    fun start() {
        val route = System.getenv("MOVIELAB_ROUTE").orEmpty()
        require(route.isBlank() || route in paths) { "route not one of ${paths.keys}" }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            paths[route].orEmpty().forEach { text ->
                compose.waitUntil(60_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
                compose.onAllNodesWithText(text)[0].performClick()
            }
            // Loaded: no spinner and no "正在加载" line, the same for two seconds (posters arrive).
            var stableSince = 0L
            compose.waitUntil(60_000) {
                val busy = roots().any { root ->
                    walk(root).any {
                        it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) != null ||
                            texts(it).any { text -> text.startsWith("正在加载") }
                    }
                }
                val now = System.currentTimeMillis()
                if (busy) stableSince = 0L else if (stableSince == 0L) stableSince = now
                stableSince != 0L && now - stableSince >= 2_000
            }
            // Coil's crossfades start at the first draw, and Robolectric's clock stands still: draw
            // once, then move the clock on so they finish.
            scenario.onActivity { it.window.decorView.drawToBitmap() }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
            compose.waitForIdle()
            lateinit var image: Bitmap
            scenario.onActivity { image = it.window.decorView.drawToBitmap() }
            File("target/screenshot.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val lines = roots().flatMap { root -> walk(root).flatMap { texts(it) } }.distinct()
            File("target/screen.txt").writeText(lines.joinToString("\n", postfix = "\n"))
            println(lines.joinToString("\n"))
        }
    }

    private fun roots() = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()

    private fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}
