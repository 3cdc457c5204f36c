/*
 * Drives the detail, player and history screens end to end through MainActivity, plus one direct
 * PlayerManager check. Before each test, addDecoders registers an H.264 decoder and an AAC decoder
 * in Robolectric's codec shadows so the player can decode media. The local waitUntil advances the
 * paused main looper in 200 ms steps alongside real time, because player polling and delays move
 * only with that clock. Screens are reached by launching the main activity or by deep-linking a
 * NavRoutes pattern. Results are read back through the UI, the clipboard and
 * userHistoryRepository.
 */
package com.example.movielab.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.movielab.MainActivity
import com.example.movielab.MovieLabApp
import com.example.movielab.data.player.PlayerManager
import com.example.movielab.ui.navigation.NavRoutes
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import java.time.Duration

/** Detail, player and history through MainActivity, against the MacCMS stand-in. */
@RunWith(RobolectricTestRunner::class)
class PlaybackScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so the repository is looked up on MovieLabApp.instance at each use and not when
     * the test instance is built.
     */
    private val history get() = MovieLabApp.instance.userHistoryRepository

    /** The device's decoders: silence for AAC (1024 16-bit frames per access unit), frames passed through for H.264. */
    @Before
    fun addDecoders() {
        // Advertises High profile at level 6.2 with no level for AAC. The video codec copies each
        // input buffer to the output unchanged.
        addDecoder("video/avc", CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel62) { input, output -> output.put(input) }
        addDecoder("audio/mp4a-latm", CodecProfileLevel.AACObjectLC, 0) { input, output ->
            input.position(input.limit())
            // 2048 bytes are 1024 frames of 2 bytes each, all zero.
            output.put(ByteArray(2048))
        }
    }

    private fun addDecoder(mime: String, profile: Int, level: Int, codec: ShadowMediaCodec.CodecConfig.Codec) {
        val name = "standin.$mime"
        val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) })
            .setIsEncoder(false)
            .setProfileLevels(arrayOf(CodecProfileLevel().also { it.profile = profile; it.level = level }))
            .apply { if (mime.startsWith("video/")) setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)) }
            .build()
        // The codec is listed in ShadowMediaCodecList so capability lookups find it, and is
        // registered under the same name with ShadowMediaCodec so creating it by name uses the
        // codec passed in.
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false).setCapabilities(capabilities).build()
        )
        // The two 100_000 values size the input and output buffers.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(100_000, 100_000, codec))
    }

    /** Lets the main looper's clock run (player polling, delays) while the stand-in answers in real time. */
    private fun waitUntil(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        // The deadline is in wall-clock time. Each round idles the looper 200 ms of virtual time,
        // lets Compose settle, then sleeps 20 ms so background threads can run; check fails the
        // test once time is up.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            rule.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun waitForText(text: String, substring: Boolean = false) =
        waitUntil { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Waiting for the search entry means the home screen is up before the test continues.
     */
    private fun launchMain() = ActivityScenario.launch(MainActivity::class.java).also { waitForText("搜索") }

    /**
     * Opens a route in the app's own NavHost through an explicit deep link: the root graph (id 0, built
     * without a route), then the destination whose id NavDestination derives from the route pattern.
     */
    private fun launchRoute(pattern: String, vararg args: Pair<String, String>) = ActivityScenario.launch<MainActivity>(
        Intent(context, MainActivity::class.java)
            .putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, NavDestination("composable").apply { route = pattern }.id))
            .putExtra(NavController.KEY_DEEP_LINK_EXTRAS, bundleOf(*args))
    )

    private fun copiedLink(): String {
        rule.onNodeWithContentDescription("复制播放链接").performClick()
        // The !! calls fail the test if the button copied nothing.
        return context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    }

    @Test
    fun detailShowsLinesAndEpisodesKeepsFavoriteAndOpensThePlayer() {
        launchRoute(NavRoutes.DETAIL, "movieId" to "1022", "sourceId" to "builtin_02_jszy")
        waitForText("jsm3u8")
        // Scrolls the first scrollable container until episode 6 is on screen; episodes 1 to 5
        // must still exist afterwards.
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("第06集"))
        (1..5).forEach { rule.onNodeWithText("第0${it}集").assertExists() }

        rule.onNodeWithContentDescription("收藏").performClick()
        waitUntil { rule.onAllNodesWithContentDescription("取消收藏").fetchSemanticsNodes().isNotEmpty() }
        // The favorite must be stored in the repository, not only shown by the icon.
        assertTrue(runBlocking { history.isFavoriteFlow("1022").first() })

        rule.onNodeWithText("jsmp4").performClick()
        rule.onNodeWithText("第03集").performClick()
        waitForText("倍速")
        // Choosing line jsmp4 and then episode 3 must hand the player the mp4 URL with ep=3.
        assertEquals("https://jszyapi.com/media/mp4/b.mp4?vod=1022&ep=3", copiedLink())
        // Once the player has loaded the detail, the line and episode are those of the URL it plays.
        waitUntil { runBlocking { history.getPlaybackProgress("1022") }?.episodeName == "第03集" }
        rule.onNodeWithText("长街灯火 第03集").assertExists()
    }

    @Test
    fun detailOfAnIdTheSourceDoesNotKnowShowsTheError() {
        launchRoute(NavRoutes.DETAIL, "movieId" to "999999", "sourceId" to "builtin_02_jszy")
        waitForText("未找到该影片详情")
        rule.onNodeWithText("重试").assertExists()
    }

    @Test
    fun titleFoundInCrossSearchPlaysSwitchesEpisodeAndSavesProgress() {
        launchMain()
        rule.onAllNodesWithText("搜索").onFirst().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("长街灯火")
        rule.onNode(hasSetTextAction()).performImeAction()
        // Excludes the search field, which also contains the typed title, so only a clickable
        // result matches.
        val result = hasText("长街灯火", substring = true) and hasClickAction() and !hasSetTextAction()
        waitUntil { rule.onAllNodes(result).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(result).onFirst().performClick()

        waitForText("第06集")
        // A pause button shows that playback has started.
        waitUntil { rule.onAllNodesWithContentDescription("暂停").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("https://jszyapi.com/media/hls/b/index.m3u8?vod=1022&ep=1", copiedLink())

        rule.onNodeWithText("第02集").performScrollTo().performClick()
        assertEquals("https://jszyapi.com/media/hls/b/index.m3u8?vod=1022&ep=2", copiedLink())
        // Progress is saved asynchronously, so this waits until the record names the new episode
        // with a position above zero.
        waitUntil { runBlocking { history.getPlaybackProgress("1022") }?.let { it.episodeName == "第02集" && it.currentPositionMs > 0 } == true }
        val saved = runBlocking { history.getPlaybackProgress("1022") }!!
        assertEquals(listOf("长街灯火", "https://jszyapi.com/media/hls/b/index.m3u8?vod=1022&ep=2"), listOf(saved.title, saved.playUrl))
        assertTrue(saved.totalDurationMs > 0)
    }

    @Test
    fun historyListsResumesDeletesAndClears() {
        runBlocking {
            // The sign parameter holds a "+" and a percent escape, so the copy check below proves
            // the stored URL reaches the player unchanged. The saved position is 5_500 of 6_000
            // ms.
            history.savePlaybackProgress("1001", "铁幕追击", "", "0_0", "正片",
                "https://jszyapi.com/media/hls/a/index.m3u8?vod=1001&ep=1&sign=a+b%3D", 5_500, 6_000, "builtin_02_jszy", "jsm3u8")
            history.savePlaybackProgress("1022", "长街灯火", "", "0_1", "第02集",
                "https://jszyapi.com/media/hls/b/index.m3u8?vod=1022&ep=2", 3_000, 6_000, "builtin_02_jszy", "jsm3u8")
        }
        launchMain()
        rule.onNodeWithContentDescription("历史").performClick()
        waitForText("长街灯火")

        rule.onNodeWithText("铁幕追击").performClick() // the player gets the saved link as it was stored
        waitForText("倍速")
        // 5 500 ms is displayed as 00:05 once the player has resumed at the saved position.
        waitUntil { rule.onAllNodesWithText("00:05").fetchSemanticsNodes().isNotEmpty() }
        assertEquals("https://jszyapi.com/media/hls/a/index.m3u8?vod=1001&ep=1&sign=a+b%3D", copiedLink())
        rule.onNodeWithContentDescription("返回").performClick()

        waitForText("长街灯火")
        // Picks the delete button in the row whose text contains this title.
        rule.onNode(hasContentDescription("删除") and hasParent(hasText("长街灯火", substring = true))).performClick()
        waitUntil { rule.onAllNodesWithText("长街灯火").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithContentDescription("清空历史").performClick()
        rule.onNodeWithText("确定要清除所有观看历史记录吗？").assertExists()
        rule.onNodeWithText("清空").performClick()
        waitForText("暂无播放历史")
        // After clearing, the repository's history flow must emit an empty list.
        assertEquals(emptyList<Any>(), runBlocking { history.getPlaybackHistoryFlow().first() })
    }

    @Test
    fun seekingBeforeTheDurationIsKnownKeepsTheRequestedPosition() {
        val player = PlayerManager(context)
        // The manager has no media, so seekForward starts from 0 and the state must hold 10 000 ms
        // even with no duration to clamp against.
        player.seekForward()
        assertEquals(10_000L, player.playerState.value.currentPosition)
        player.release()
    }

    @Test
    fun playerTellsWhyALinkCannotPlayAndOffersRetry() {
        fun openPlayer(url: String) = launchRoute(NavRoutes.PLAYER, "movieId" to "1001", "movieTitle" to "铁幕追击", "playUrl" to url)

        // use closes each scenario before the next one launches. A web share-page link gets an
        // explanation instead of a playback attempt.
        openPlayer("https://v.qq.com/x/cover/1001.html").use { waitForText("第三方网页分享链接", substring = true) }
        openPlayer("https://jszyapi.com/media/hls/missing/index.m3u8").use {
            // A missing media path surfaces its HTTP status in the message, with a retry button.
            waitForText("视频源返回错误: HTTP 404")
            rule.onNodeWithText("重试播放").assertExists()
        }
    }
}
