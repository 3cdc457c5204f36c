/*
 * Drives MainActivity through a Compose test rule under Robolectric, on a 400×800 dp window,
 * across the home rows, the filter, library paging, the about settings and cache, and cross-source
 * search. The helpers build on each other: shown reads the current semantics tree without
 * asserting, waitFor polls shown, and tap waits for a text and then clicks it. Data loads
 * asynchronously, so every interaction waits for its text to appear first. Checks on state outside
 * the UI, such as settings or toasts, go through settle so that pending work runs between checks.
 */
package com.example.movielab

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.example.movielab.data.model.SourceItem
import com.example.movielab.data.model.SourceProtocol
import com.example.movielab.data.model.SourceType
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The start and the main tabs through MainActivity, against the stand-ins' data. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class MainTabsTest {
    /**
     * The rule launches MainActivity before each test, so every test starts on the home screen of
     * the app that MovieLabApp.instance belongs to.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * fetchSemanticsNodes returns the current matches without failing, so this can be polled; with
     * substring set to true, status lines that carry counts match on part of their text.
     */
    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * If the text never appears within 30 seconds, waitUntil throws and the test fails.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) { shown(text, substring) }

    private fun tap(text: String) {
        waitFor(text)
        // When several nodes carry the text, the first one in tree order gets the click.
        compose.onAllNodesWithText(text)[0].performClick()
    }

    // Idling between checks lets clicks and coroutines run on the paused main looper.
    private fun settle(condition: () -> Boolean) = compose.waitUntil(30_000) { compose.waitForIdle(); condition() }

    @Test
    fun homeShowsTheStandInRowsAndATitleOpensCrossSourceSearchForIt() {
        // One title appearing means the home rows have loaded.
        waitFor("加班狂想曲")
        assertTrue(shown("欢乐合伙人")) // 推荐 takes the 电影 page after its five banners
        // 电影 reads 喜剧片 first, 电视剧 国产剧, 动漫 国产动漫.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("电影"))).performScrollToNode(hasText("山海异闻录"))
        // The lazy row composes only what is on screen, so these titles can be found only after
        // the scroll.
        assertTrue(shown("长街灯火") && shown("动漫"))
        // The scroll goes back to the first row because scrolling down may have taken its items
        // out of composition.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasText("电影"))).performScrollToNode(hasText("加班狂想曲"))
        // The title can match more than one node, so the last one in tree order is clicked.
        compose.onAllNodesWithText("加班狂想曲").onLast().performClick()

        // The search screen's status line names the target with its year and category, so it is
        // matched as a substring.
        waitFor("目标：2024 喜剧片", substring = true)
        // The only text field holds the clicked title, which shows that the keyword arrived
        // prefilled.
        compose.onNode(hasSetTextAction()).assertTextEquals("加班狂想曲")
    }

    @Test
    fun filterAppliesACategoryAndTheGridChanges() {
        tap("筛选")
        // The grid has to be loaded before the filter is opened, so that the later absence of this
        // title means the grid changed.
        waitFor("铁幕追击")
        // The filter button is the only control with neither text nor description.
        compose.onNode(hasClickAction() and SemanticsMatcher("unlabelled") {
            // Matching nodes that have neither a Text nor a ContentDescription property singles
            // out the unlabelled filter button.
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
        }).performClick()
        tap("综艺")
        tap("应用")

        // A title of the chosen category appearing shows that the grid reloaded with the filter
        // applied.
        waitFor("周末去哪儿")
        assertFalse(shown("铁幕追击"))
    }

    @Test
    fun libraryLoadsFurtherPagesOnScrollUntilTheEnd() {
        tap("片库")
        waitFor("铁幕追击")
        // Before any scrolling, only the first page is shown.
        assertFalse(shown("江河万里")) // the oldest title, on the stand-in's third page
        compose.waitUntil(60_000) {
            // Each poll swipes again, and each swipe can trigger the next page, until the
            // end-of-list text shows.
            compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeUp() }
            shown("已经到底了")
        }
        assertTrue(shown("江河万里"))
    }

    @Test
    fun aboutTogglesAPlaybackSettingAndClearsTheCache() {
        tap("关于")
        // Settings are read straight from the app's data store, so the check does not depend on
        // how the switch is drawn.
        val settings = MovieLabApp.instance.settingsDataStore
        val before = runBlocking { settings.playbackSettingsFlow.first().hardwareAcceleration }
        waitFor("硬件加速解码")
        // The first toggleable node is taken as the hardware decoding switch; performScrollTo
        // brings it on screen before the click.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        // The data store write is asynchronous, so the test waits until the stored value differs
        // from before.
        settle { runBlocking { settings.playbackSettingsFlow.first().hardwareAcceleration } != before }

        // Writing a probe file into cacheDir gives the clean-up something whose removal can be
        // checked.
        val probe = File(MovieLabApp.instance.cacheDir, "probe.tmp").apply { writeText("x") }
        compose.onAllNodesWithText("缓存管理")[0].performScrollTo().performClick()
        tap("清理")
        // The confirmation appears only as a toast, which ShadowToast exposes.
        settle { ShadowToast.getTextOfLatestToast() == "缓存已清理" }
        assertFalse(probe.exists())
    }

    @Test
    fun crossSourceSearchFindsTheKeywordPerSourceShowsAFailingSourceAndSavesTheKeyword() {
        // A source whose host the stand-in hosts file doesn't name, so its search fails fast.
        runBlocking {
            // The source is saved before the search screen opens, so it takes part in the search.
            MovieLabApp.instance.sourceManager.saveSource(
                SourceItem("offline", "离线站源", SourceType.RESOURCE, SourceProtocol.MACCMS_JSON, "https://offline.invalid/api.php/provide/vod/")
            )
        }
        tap("搜索")
        waitFor("输入影片名称，搜索可用资源")
        compose.onNode(hasSetTextAction()).performTextInput("铁幕追击")
        tap("搜索")

        waitFor("搜索完成", substring = true)
        // At least two sources report one result each for this keyword.
        assertTrue(compose.onAllNodesWithText("1项").fetchSemanticsNodes().size >= 2)
        // The failing source's row may be below the fold, so the first scrollable list is scrolled
        // to it.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText("离线站源"))
        assertTrue(shown("0项") && shown("错误")) // m3u8.apiyhzy.com doesn't serve 1001
        // Opening the failing source's row shows its error text.
        tap("离线站源")
        waitFor("检索失败", substring = true)

        // Clearing the field goes back to the history view, which lists the keyword saved by the
        // earlier search.
        compose.onAllNodesWithContentDescription("清除")[0].performClick()
        waitFor("搜索历史")
        assertTrue(shown("铁幕追击"))
    }

    @Test
    fun crossSourceSearchRefusesAnEmptyKeyword() {
        tap("搜索")
        waitFor("输入影片名称，搜索可用资源")
        // A keyword of spaces only must count as empty.
        compose.onNode(hasSetTextAction()).performTextInput("   ")
        tap("搜索")
        // Idling first gives any search that did start time to post its status before the check.
        compose.waitForIdle()
        assertFalse(shown("正在读取启用站源") || shown("就绪"))
        assertTrue(shown("输入影片名称，搜索可用资源"))
    }
}
