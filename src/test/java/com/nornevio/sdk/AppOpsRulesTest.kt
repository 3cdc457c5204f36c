/*
 * Drives AppOpsClient through its revision, time-window, frequency and route rules. The fetched
 * body, the wall clock and the tick counter are mutable fields that each test changes between
 * calls. start() wires the client to those fields, to a cache that never returns anything, to one
 * map for all frequency state and to a single-thread worker. The helpers then submit an empty task
 * and wait for it. Because the worker runs tasks in order, anything queued before that task has
 * finished when the assertions run.
 */
package com.nornevio.sdk

import android.app.Application
import com.nornevio.sdk.AppOpsAnnouncement.DisplayMode
import com.nornevio.sdk.AppOpsClient.Failure
import com.nornevio.sdk.AppOpsClient.Result
import java.time.Instant
import java.util.concurrent.Executors
import java.util.function.LongSupplier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The client rules the operations jobs rest on, over an in-memory transport, cache and clock. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppOpsRulesTest {
    private val appKey = "app_0123456789abcdef0123456789abcdef"
    /**
     * Only the history route is allowed, which is why the entries test expects the settings entry
     * to be dropped.
     */
    private val options = AppOpsOptions.Builder(appKey, "https://ops.example.com").allowRoute("history").build()
    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000.
     */
    private val day = 86_400_000L
    /**
     * Every generated announcement and banner, except the primary one, starts here and ends 7 days
     * later.
     */
    private val start = Instant.parse("2026-12-02T00:00:00Z").toEpochMilli()
    /**
     * The clock starts 16 hours before `start`, so windowed items begin outside their window.
     */
    private var now = Instant.parse("2026-12-01T08:00:00Z").toEpochMilli()
    /**
     * Read by the client as its second clock; refreshNow adds 2,000 before each forced refresh.
     */
    private var ticks = 0L
    /**
     * Returned by the transport lambda on every fetch, so assigning it changes what the next
     * refresh receives.
     */
    private var body = ""
    private val worker = Executors.newSingleThreadScheduledExecutor()
    /**
     * Backs both frequency stores and is also handed to both trackers, so all shown, claimed and
     * suppressed state lives in this one map.
     */
    private val store = HashMap<String, String>()

    /**
     * Items and placements are spliced raw into their arrays, so callers pass comma-joined JSON
     * objects. The primary banner slot is listed as managed.
     */
    private fun document(revision: Int, items: String = "", placements: String = "") = """
        {"schemaVersion":1,"appKey":"$appKey","revision":$revision,"publishedAt":"2026-12-01T00:00:00Z",
         "app":{"platform":"android","packageName":"com.example.movielab","name":"MovieLab","enabled":true},
         "features":{"ads":true,"updates":true,"announcements":true},
         "announcements":{"version":1,"enabled":true,"items":[$items]},
         "ads":{"version":1,"enabled":true,"managedSlots":["appops.primary_banner"],"placements":[$placements]}}
    """.trimIndent()

    /**
     * contentRevision defaults to 1; passing a higher one makes the same id count as new content.
     */
    private fun announcement(id: String, mode: String, frequency: String, revision: Int = 1) = """
        {"id":"$id","contentRevision":$revision,"type":"general","displayMode":"$mode","title":"T","content":"C",
         "startsAt":"2026-12-02T00:00:00Z","endsAt":"2026-12-09T00:00:00Z","frequency":{"mode":"$frequency"}}
    """

    private fun start(): AppOpsClient {
        val frequencyStore = object : PopupFrequency.Store, AnnouncementFrequency.Store {
            override fun get(id: String) = store[id]
            override fun set(id: String, value: String) { store[id] = value }
        }
        val cache = object : AppOpsClient.Cache {
            // Nothing is ever cached, so the first config can only come from `body`.
            override fun load(): AppOpsClient.Cached? = null
            override fun save(cached: AppOpsClient.Cached) = Unit
        }
        val client = AppOpsClient(
            options, "com.example.movielab", { body }, cache,
            PopupFrequency(frequencyStore, store), HostUpdates("0.1.3", 103, { 0L }, {}),
            AnnouncementFrequency(frequencyStore, store), null,
            LongSupplier { now }, LongSupplier { ticks }, Runnable::run, worker,
        )
        // Waits for the start-up work queued on the worker, so the config already reflects `body`
        // when this returns.
        worker.submit {}.get()
        return client
    }

    /**
     * Returns null if the callback has not run by the time the worker has drained.
     */
    private fun AppOpsClient.refreshNow(): Result? {
        ticks += 2_000
        var result: Result? = null
        refresh(true) { result = it }
        worker.submit {}.get()
        return result
    }

    @After
    fun stop() {
        // Stops the worker thread so it does not outlive the test.
        worker.shutdownNow()
    }

    @Test
    fun refusesRevisionRollbackAndConflict() {
        body = document(2)
        val client = start()
        assertEquals(2L, client.config.revision)

        // Revision 1 after 2 is a rollback: refused, with the stored config left alone.
        body = document(1)
        assertEquals(Result.INVALID_CONFIG, client.refreshNow())
        assertEquals(Failure.REVISION_ROLLBACK, client.snapshot.lastFailure)
        // Same revision number with different content is a conflict, and revision 2 stays in
        // force.
        body = document(2, items = announcement("late", "dialog", "daily"))
        assertEquals(Result.INVALID_CONFIG, client.refreshNow())
        assertEquals(Failure.REVISION_CONFLICT, client.snapshot.lastFailure)
        assertEquals(2L, client.config.revision)

        // The same document laid out differently is no conflict; a higher revision is taken.
        body = document(2).replace(",", ", ")
        assertEquals(Result.SUCCESS, client.refreshNow())
        body = document(3)
        assertEquals(Result.SUCCESS, client.refreshNow())
        assertEquals(3L, client.config.revision)
        assertEquals(Failure.NONE, client.snapshot.lastFailure)
    }

    @Test
    fun showsAnnouncementsAndAdsOnlyInsideTheirWindow() {
        val banner = """{"id":"b1","adId":"b1","slotKey":"home.banner","type":"banner","title":"B",
            "imageUrl":"https://ops.example.com/b.png","startsAt":"2026-12-02T00:00:00Z","endsAt":"2026-12-09T00:00:00Z",
            "action":{"type":"open_url","url":"https://ops.example.com/promo"}}"""
        body = document(1, items = announcement("notice", "notice_bar", "page_entry"), placements = banner)
        val client = start()
        fun visible() = client.getAnnouncements(null, DisplayMode.NOTICE_BAR).size to
            client.getAds("home.banner", AppOpsAd.Type.BANNER).size

        // At 16 hours before `start` nothing shows, and both boundaries report `start` as the next
        // change.
        assertEquals(0 to 0, visible())
        assertEquals(start, client.nextAnnouncementBoundaryMillis())
        assertEquals(start, client.nextAdBoundaryMillis())
        now = start
        assertEquals(1 to 1, visible())
        // Inside the window, the next announcement boundary is its end, start + 7 days.
        assertEquals(start + 7 * day, client.nextAnnouncementBoundaryMillis())
        now = start + 7 * day
        // At the end instant the items are gone, so the end is exclusive. A boundary of 0 means
        // nothing further is scheduled.
        assertEquals(0 to 0, visible())
        assertEquals(0L, client.nextAnnouncementBoundaryMillis())
    }

    @Test
    fun limitsHowOftenAnnouncementsAndLimitedBannersShow() {
        // intervalDays 2 limits this banner, and its slot is one of the document's managed slots.
        val primary = """{"id":"p1","adId":"p1","slotKey":"appops.primary_banner","type":"banner","title":"P",
            "imageUrl":"https://ops.example.com/p.png","startsAt":"2026-12-01T00:00:00Z","endsAt":"2026-12-31T00:00:00Z",
            "frequency":{"intervalDays":2},"action":{"type":"open_url","url":"https://ops.example.com/p"}}"""
        body = document(1, announcement("welcome", "dialog", "once_per_revision") + "," +
            announcement("notice", "notice_bar", "daily"), primary)
        val client = start()
        // Puts every item inside its window.
        now = start

        // A dialog is claimed once per content revision; a new revision is claimed again.
        assertEquals("welcome", client.claimAnnouncementDialog()?.id)
        assertNull(client.claimAnnouncementDialog())
        body = document(2, announcement("welcome", "dialog", "once_per_revision", revision = 2), primary)
        client.refreshNow()
        // Revision 2 of the same id is new content, so the dialog can be claimed again.
        assertEquals(2L, client.claimAnnouncementDialog()?.contentRevision)

        // A daily notice shows once a day; 今天不再提醒 hides it for the day, 不再提示 for good.
        body = document(3, announcement("notice", "notice_bar", "daily"), primary)
        client.refreshNow()
        val notice = client.getAnnouncements(null, DisplayMode.NOTICE_BAR).single()
        // The first mark returns true and hides a daily notice for the rest of that day.
        assertTrue(client.markAnnouncementShown(notice))
        assertTrue(client.getAnnouncements(null, DisplayMode.NOTICE_BAR).isEmpty())
        now += day
        // Suppressing on day +1 hides it only that day; on day +2 it is back.
        client.suppressAnnouncementToday(notice)
        assertTrue(client.getAnnouncements(null, DisplayMode.NOTICE_BAR).isEmpty())
        now += day
        assertEquals(1, client.getAnnouncements(null, DisplayMode.NOTICE_BAR).size)
        client.suppressAnnouncementPermanently(notice)
        now += day
        assertTrue(client.getAnnouncements(null, DisplayMode.NOTICE_BAR).isEmpty())

        // A limited primary banner is counted on impression and returns after its interval.
        val ad = client.primaryBanners.single()
        // Impression on day +3 hides the banner. It is still hidden a day later and returns after
        // 2 days, matching intervalDays.
        client.recordAdImpression(ad)
        assertTrue(client.primaryBanners.isEmpty())
        now += day
        assertTrue(client.primaryBanners.isEmpty())
        now += day
        assertEquals(listOf("p1"), client.primaryBanners.map { it.id })
    }

    @Test
    fun dropsEntriesWhoseRouteTheAppDidNotRegister() {
        // dropLast(1) strips the document's closing brace so a ui object can be appended and the
        // document closed again.
        body = document(1).dropLast(1) + ""","ui":{"version":1,"slots":{"about.quick_actions":{"enabled":true,"entries":[
            {"id":"history","title":"历史","visible":true,"action":{"type":"open_internal","routeId":"history"}},
            {"id":"settings","title":"设置","visible":true,"action":{"type":"open_internal","routeId":"settings"}}]}}}}"""
        val client = start()
        val entries = client.getEntries("about.quick_actions")
        // Only history survives, because settings was never allowed in the options.
        assertEquals(listOf("history"), entries.map { it.id })
        assertEquals("history", (entries.single().action as AppOpsAction.OpenInternal).routeId)
    }
}
