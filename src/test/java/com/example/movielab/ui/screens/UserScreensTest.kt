/*
 * Exercises favorites, keyword search and source management through MainActivity, checking results
 * through UI text, the clipboard and the app's repositories and settings. launchRoute deep-links
 * into a NavHost route; waitFor polls up to 20 s for text to appear or, with present = false, to
 * vanish. openAboutEntry, filterSources, exportedJson and import wrap the steps the source tests
 * repeat; export and import pass source JSON through the clipboard and a paste field. Each test
 * closes its ActivityScenario with use, and the favorites test closes one before launching the
 * next.
 */
package com.example.movielab.ui.screens

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.movielab.MainActivity
import com.example.movielab.MovieLabApp
import com.example.movielab.ui.navigation.NavRoutes
import com.google.gson.JsonParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Favorites, search and source management through MainActivity, against the MacCMS stand-in. */
@RunWith(RobolectricTestRunner::class)
class UserScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()

    private fun launchMain() = ActivityScenario.launch(MainActivity::class.java)

    /** Opens a route of the app's NavHost through an explicit deep link (root graph id 0, then the route's id). */
    private fun launchRoute(pattern: String, vararg args: Pair<String, String>) = ActivityScenario.launch<MainActivity>(
        Intent(context, MainActivity::class.java)
            .putExtra(NavController.KEY_DEEP_LINK_IDS, intArrayOf(0, NavDestination("composable").apply { route = pattern }.id))
            .putExtra(NavController.KEY_DEEP_LINK_EXTRAS, bundleOf(*args))
    )

    private fun waitFor(text: String, substring: Boolean = false, present: Boolean = true) =
        rule.waitUntil(20_000) { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() == present }

    /**
     * hasText matches the whole text by default, and onNode fails unless exactly one node matches.
     */
    private fun click(text: String) = rule.onNode(hasText(text)).performClick()

    private fun openAboutEntry(title: String) {
        waitFor("关于")
        click("关于")
        waitFor(title)
        rule.onNodeWithText(title).performScrollTo().performClick()
    }

    // The app's source screen filtered down to one source, named by `query`.
    private fun filterSources(query: String) {
        // Replacement swaps out any earlier filter text instead of appending to it.
        rule.onNode(hasSetTextAction() and hasText("搜索站源名称或地址")).performTextReplacement(query)
    }

    private fun exportedJson(): String {
        click("导出")
        waitFor("导出站源")
        click("复制")
        return context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
    }

    private fun import(text: String) {
        click("导入")
        waitFor("粘贴站源 JSON")
        rule.onNode(hasSetTextAction() and hasText("粘贴站源 JSON")).performTextInput(text)
        click("确认导入")
    }

    @Test
    fun favoriteSavedInDetailIsListedOpensCrossSearchAndIsRemoved() {
        launchRoute(NavRoutes.DETAIL, "movieId" to "1001", "sourceId" to "builtin_02_jszy").use {
            waitFor("铁幕追击")
            rule.onNodeWithContentDescription("收藏").performClick()
            // Waits until the favorite is stored before the scenario closes, so the next launch
            // can list it.
            rule.waitUntil(10_000) { runBlocking { MovieLabApp.instance.userHistoryRepository.isFavoriteFlow("1001").first() } }
        }
        launchMain().use { scenario ->
            openAboutEntry("我的收藏")
            waitFor("铁幕追击")
            click("铁幕追击")
            // Cross-source search opens with the title as its keyword.
            rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("铁幕追击")).fetchSemanticsNodes().isNotEmpty() }
            // Pressing back leaves cross-source search and returns to the favorites list.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitFor("我的收藏")
            // The remove button is chosen by its parent row holding this title.
            rule.onNode(hasContentDescription("取消收藏") and hasParent(hasText("铁幕追击"))).performClick()
            waitFor("铁幕追击", present = false)
        }
    }

    @Test
    fun searchFindsStandInTitlesRecordsKeywordAndClearsHistory() = launchRoute(NavRoutes.SEARCH).use { scenario ->
        waitFor("输入影片名称搜索...")
        rule.onNode(hasSetTextAction()).performTextInput("城")
        click("搜索")
        // The one-character keyword matches three titles, listed by name below.
        waitFor("搜索结果 · 3 部")
        listOf("南城旧事", "小城医生", "量子迷城").forEach { rule.onNodeWithText(it).assertExists() }
        click("小城医生")
        // A result opens cross-source search for its title.
        rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction() and hasText("小城医生")).fetchSemanticsNodes().isNotEmpty() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

        waitFor("搜索结果 · 3 部")
        rule.onNodeWithContentDescription("清除").performClick()
        waitFor("搜索历史")
        // Clearing the keyword shows the search history, which has recorded "城".
        rule.onNodeWithText("城").assertExists()
        rule.onNodeWithContentDescription("清空历史").performClick()
        waitFor("搜索历史", present = false)
    }

    @Test
    fun addedStandInSourceTestsActivatesDisablesAndDeletes() = launchMain().use {
        openAboutEntry("站源管理")
        click("添加站源")
        rule.onNode(hasSetTextAction() and hasText("名称")).performTextInput("本地站")
        // The address carries neither an at/json nor an at/xml suffix.
        rule.onNode(hasSetTextAction() and hasText("接口地址")).performTextInput("http://127.0.0.1/api.php/provide/vod/")
        click("保存")
        filterSources("本地站")
        waitFor("本地站")

        rule.onNodeWithContentDescription("更多").performClick()
        click("测试")
        // A successful test shows a status line that begins with this prefix.
        waitFor("正常 · ", substring = true)
        rule.onNodeWithContentDescription("更多").performClick()
        click("设为主用")
        waitFor("主用")
        // An added source gets an id starting with "src_", and making it primary stores that id in
        // settings.
        assertEquals("src_", runBlocking { MovieLabApp.instance.settingsDataStore.activeSourceIdFlow.first() }.take(4))

        rule.onNode(isToggleable()).performClick()
        // assertIsOff throws until the switch state updates; runCatching turns it into a condition
        // that can be polled.
        rule.waitUntil(10_000) { runCatching { rule.onNode(isToggleable()).assertIsOff() }.isSuccess }
        rule.onNodeWithContentDescription("更多").performClick()
        click("删除")
        waitFor("没有符合条件的站源")
    }

    @Test
    fun exportThenImportBringsSourcesBackAndRestoreReturnsDeletedBuiltin() = launchMain().use {
        openAboutEntry("站源管理")
        filterSources("JSZY")
        waitFor("极速资源 (JSZY)")
        val exported = exportedJson()

        rule.onNodeWithContentDescription("更多").performClick()
        click("删除")
        waitFor("没有符合条件的站源")
        import(exported)
        waitFor("极速资源 (JSZY)")
        // Compared as sets of JSON elements, so source order does not matter; re-exporting after
        // the import must give the same entries.
        assertEquals(JsonParser.parseString(exported).asJsonArray.toSet(), JsonParser.parseString(exportedJson()).asJsonArray.toSet())

        rule.onNodeWithContentDescription("更多").performClick()
        click("删除")
        waitFor("没有符合条件的站源")
        // Restoring the built-in sources brings back a built-in source that was deleted.
        click("恢复内置")
        waitFor("极速资源 (JSZY)")
    }

    @Test
    fun importOfTextThatIsNotJsonIsRefusedWithMessage() = launchMain().use {
        openAboutEntry("站源管理")
        import("这不是站源配置")
        // Text that is not JSON is rejected with a message starting with this prefix.
        waitFor("导入失败: ", substring = true)
    }
}
