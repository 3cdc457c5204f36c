/*
 * Runs the operations features end to end through MainActivity: the forced-update gate, the update
 * dialog, announcements, the banner and recommendations, and the remote about entries with their
 * actions. Two rules are ordered. The first can seed a cached config in SharedPreferences before
 * the second launches the activity, so the app finds that cache at startup. Results are checked
 * through UI text, intents Robolectric records, the clipboard, the operations client's own answers
 * and the events log. The log is read only from the offset taken when the test instance is
 * created.
 */
package com.example.movielab.ops

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.movielab.BuildConfig
import com.example.movielab.MainActivity
import com.example.movielab.MovieLabApp
import com.google.gson.JsonParser
import com.nornevio.sdk.AppOpsAnnouncement
import com.nornevio.sdk.AppOpsUpdateCheck
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The operations jobs through MainActivity, against the AppOps stand-in serving stubs/appops-config.json. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OperationsTest {
    private val events = File("stubs/run/events.log")
    /**
     * The log's length at construction marks where this test's events begin, so posted ignores
     * lines from earlier tests.
     */
    private val eventsFrom = events.length().toInt()

    // Before the activity starts: a cached config with a higher revision that forces the update.
    @get:Rule(order = 0)
    val forcedCache = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                // Only tests whose names start with "forced" are seeded. Order 0 makes this run
                // before rule 1 launches the activity.
                if (description.methodName.startsWith("forced")) seedForcedUpdate()
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun seedForcedUpdate() {
        val document = JsonParser.parseString(File("stubs/appops-config.json").readText()).asJsonObject
        document.addProperty("revision", 999)
        document.getAsJsonObject("update").addProperty("forceUpdate", true)
        // The preferences file is named "appops_" plus the hex SHA-256 of the package name, a
        // newline and the config endpoint URL. The app must look up the same name, or the seeded
        // snapshot is never found.
        val endpoint = "${BuildConfig.APPOPS_ORIGIN}/appops/v1/${BuildConfig.APPOPS_APP_KEY}/config.json"
        val digest = MessageDigest.getInstance("SHA-256").digest("com.example.movielab\n$endpoint".toByteArray())
        // commit() writes synchronously, so the snapshot, revision and fetchedAt are stored before
        // base.evaluate starts the activity.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("appops_" + digest.joinToString("") { "%02x".format(it) }, Context.MODE_PRIVATE)
            .edit().putString("snapshot", document.toString()).putLong("revision", 999)
            .putLong("fetchedAt", System.currentTimeMillis() - 1_000).commit()
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls the semantics tree until the text appears and fails after 30 s; waitGone allows 10 s
     * for it to vanish.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { shows(text) }
    private fun waitGone(text: String) = rule.waitUntil(10_000) { !shows(text) }
    /**
     * Waits for the app's operations client; !! fails the test if it resolved to null.
     */
    private fun client() = runBlocking { MovieLabApp.instance.operationsClient.await() }!!
    /**
     * nextStartedActivity removes and returns the oldest recorded intent, so each call yields the
     * next link opened, or null if none was started.
     */
    private fun opened() = shadowOf(rule.activity).nextStartedActivity?.dataString
    private fun clip() = ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()
    /**
     * Only bytes after eventsFrom are decoded. A line matches if it holds the type field with this
     * exact JSON spacing and contains the id; an empty id matches any event of that type.
     */
    private fun posted(type: String, id: String) = events.readBytes().let { it.copyOfRange(eventsFrom, it.size) }.decodeToString()
        .lines().any { "\"type\": \"$type\"" in it && id in it }

    /**
     * Waits for the update dialog and picks the later option. Most tests call this before they use
     * the screen behind it.
     */
    private fun laterOnUpdate() {
        waitFor("发现新版本 · 0.1.4")
        rule.onNodeWithText("稍后").performClick()
    }

    @Test
    fun forcedUpdateGatesTheAppAndOpensTheDownloadPage() {
        waitFor("请更新后继续使用")
        rule.onNodeWithText("最新版本 0.1.4").assertExists()
        // With forceUpdate seeded, the about entry is missing, so the gate has replaced the normal
        // navigation.
        assertTrue(rule.onAllNodesWithText("关于").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("立即更新").performClick()
        assertEquals("https://appops.movielab.example/download/movielab-0.1.4", opened())
    }

    @Test
    fun updateDialogLaterSkipsThatVersion() {
        laterOnUpdate()
        waitGone("发现新版本 · 0.1.4")
        // After "later", the client reports that version as SKIPPED.
        assertEquals(AppOpsUpdateCheck.Status.SKIPPED, client().checkUpdate().status)
    }

    @Test
    fun announcementDialogAndNoticeBarClose() {
        laterOnUpdate()
        waitFor("公告 · 欢迎使用 MovieLab")
        rule.onNodeWithText("以后不再提示").performClick()
        waitGone("公告 · 欢迎使用 MovieLab")
        // Once the announcement is dismissed for good, the client returns no dialog-mode
        // announcements.
        assertTrue(client().getAnnouncements(null, AppOpsAnnouncement.DisplayMode.DIALOG).isEmpty())

        // The maintenance notice shows only after the dialog announcement is closed, and it has
        // its own close button.
        waitFor("维护公告 · 服务维护通知")
        rule.onNodeWithText("关闭").performClick()
        waitGone("维护公告 · 服务维护通知")
    }

    @Test
    fun bannerAndRecommendationOpenTheirLinksAndPostEvents() {
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("横幅推广").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("ReadLab").assertExists()
        rule.onNodeWithContentDescription("横幅推广").performClick()
        assertEquals("https://appops.movielab.example/promo/winter", opened())
        rule.onNodeWithText("ReadLab").performClick()
        assertEquals("https://appops.movielab.example/apps/readlab", opened())
        // Events are posted in the background, so this polls up to 20 s for both ad_click ids.
        // With an empty id, app_active matches any line of that type.
        rule.waitUntil(20_000) { posted("ad_click", "home_banner_winter") && posted("ad_click", "home_recommend_readlab") }
        assertTrue(posted("app_active", ""))
    }

    @Test
    fun aboutShowsRemoteEntriesAndAnInternalRouteOpensHistory() {
        laterOnUpdate()
        rule.onNodeWithText("关于").performClick()
        for (title in listOf("加入用户交流群", "访问官网", "关注公众号", "复制客服邮箱")) {
            // performScrollTo fails if the node is missing, so each scroll proves that remote
            // entry was rendered.
            rule.onNodeWithText(title).performScrollTo()
        }
        // This entry opens a screen inside the app, not a link, and the empty-history text
        // confirms it arrived.
        rule.onNodeWithText("我的观看历史").performScrollTo().performClick()
        waitFor("暂无播放历史")
        rule.waitUntil(20_000) { posted("ui_entry_click", "open_history") }
    }

    @Test
    fun operationActionsOpenCopyAndShowDialogs() {
        laterOnUpdate()
        rule.onNodeWithText("关于").performClick()
        rule.onNodeWithText("访问官网").performScrollTo().performClick()
        assertEquals("https://appops.movielab.example/site/help", opened())
        rule.onNodeWithText("复制客服邮箱").performScrollTo().performClick()
        assertEquals("support@movielab.invalid", clip())

        rule.onNodeWithText("关注公众号").performScrollTo().performClick()
        waitFor("MovieLab 公众号")
        rule.onNodeWithText("复制").performClick()
        assertEquals("MovieLabApp", clip())
        rule.onNodeWithText("关闭").performClick()
        waitGone("MovieLab 公众号")

        // Robolectric lets the QQ card intent start, so the fallback dialog waits with the number.
        rule.onNodeWithText("加入用户交流群").performScrollTo().performClick()
        assertTrue(opened()!!.startsWith("mqqapi://card/show_pslcard"))
        waitFor("加入 QQ 群")
        rule.onNodeWithText("复制群号").performClick()
        // The copy button puts the group number on the clipboard, and the dialog then closes.
        assertEquals("123456789", clip())
        waitGone("加入 QQ 群")
    }
}
