/*
 * Holds a remote configuration in memory, seeded from a preferences cache and replaced by fetches
 * that run on a worker executor. Each fetched document is validated against the revision already
 * held, saved, and published as one immutable State that every getter reads through getSnapshot. A
 * config is only exposed while its age is under cacheTtlMs; when it expires, a scheduled listener
 * notification fires. Ad, announcement and analytics calls filter against the current config and
 * hand counting to the frequency and reporter objects. Startup-scoped clients race their first
 * refresh against a fixed deadline, and whichever finishes first fixes the startup result. close()
 * stops delivery, cancels timers and shuts the worker down.
 */
package com.nornevio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

/** Config client with a persisted cache and snapshot listeners. */
public final class AppOpsClient implements AutoCloseable {
    /** Maximum wait for the optional startup update check. */
    public static final long STARTUP_UPDATE_WAIT_MILLIS = 3_000L;
    /**
     * Shared sentinel for "no failure". lastFailure returns to it each time a remote config is
     * accepted.
     */
    private static final FailureInfo NO_FAILURE = new FailureInfo(Failure.NONE, 0);
    private final AppOpsOptions options;
    private final String packageName;
    private final Transport transport;
    private final Cache cache;
    private final PopupFrequency popupFrequency;
    private final HostUpdates hostUpdates;
    private final AnnouncementFrequency announcementFrequency;
    private final AnalyticsReporter analytics;
    private final LongSupplier clock;
    private final LongSupplier monotonicClock;
    private final Executor callbacks;
    private final ScheduledExecutorService worker;
    private final DeadlineScheduler deadlines;
    /**
     * Written once, by compareAndSet from null. The first of the refresh completion or the startup
     * deadline sets it.
     */
    private final AtomicReference<Result> startupResult = new AtomicReference<Result>();
    /**
     * Non-null only for startup-scoped clients. isStartupUpdateCheckPending relies on this to tell
     * those clients apart.
     */
    private final Runnable cancelStartupDeadline;
    /**
     * Allows one queued or running refresh at a time. It is cleared in the worker task's finally
     * block, or at once when the executor rejects the task.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    /**
     * Copy-on-write, so notifyListeners can iterate without locking. The list also serves as the
     * monitor that orders close, accept and addListener.
     */
    private final CopyOnWriteArrayList<Subscription> listeners = new CopyOnWriteArrayList<Subscription>();
    /**
     * Replaced as a whole under the listeners lock in accept and read without a lock, so readers
     * see either the old triple or the new one.
     */
    private volatile State state;
    private volatile FailureInfo lastFailure = NO_FAILURE;
    private volatile boolean closed;
    /**
     * Monotonic time of the last network attempt, where -1 means none yet. It is read and written
     * only in refreshOnce, which runs on the worker.
     */
    private long lastAttempt = -1L;
    /**
     * Cancels the pending expiry notification. It is replaced on each accept and run on close,
     * always under the listeners lock.
     */
    private Runnable cancelExpiry;

    /** Creates a client using the HTTP config transport and the preferences cache. */
    public static AppOpsClient initialize(Context context, AppOpsOptions options) {
        return initialize(context, options, false);
    }

    /**
     * Creates a client that runs a startup update check, bounded by {@link #STARTUP_UPDATE_WAIT_MILLIS}.
     */
    public static AppOpsClient initializeForStartup(Context context, AppOpsOptions options) {
        return initialize(context, options, true);
    }

    /**
     * Builds the production collaborators. All per-endpoint preferences share one hashed name,
     * while the installation preferences use a fixed name and so are shared across endpoints.
     */
    private static AppOpsClient initialize(Context context, AppOpsOptions options, boolean startup) {
        Context app = context.getApplicationContext();
        // The debuggable flag is handed to options.endpoint, which picks the URI. That URI also
        // feeds the cache name below.
        boolean debuggable = (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        URI endpoint = options.endpoint(debuggable);
        String packageName = app.getPackageName();
        // Hashing the package together with the endpoint gives each endpoint its own preferences
        // file, so configs from different endpoints never mix.
        String name = cacheName(endpoint, packageName);
        SharedPreferences preferences = app.getSharedPreferences(name, Context.MODE_PRIVATE);
        SharedPreferences analyticsPreferences =
                app.getSharedPreferences(name + "_analytics", Context.MODE_PRIVATE);
        SharedPreferences installation =
                app.getSharedPreferences("appops_installation", Context.MODE_PRIVATE);
        Handler mainHandler = new Handler(Looper.getMainLooper());
        AnalyticsReporter analytics = new AnalyticsReporter(
                AnalyticsReporter.preferences(analyticsPreferences, installation),
                new AnalyticsTransport(endpoint, options.timeoutMs),
                System::currentTimeMillis,
                SystemClock::elapsedRealtime,
                Executors.newSingleThreadExecutor());
        // For a startup check the HTTP timeout is clamped to the deadline. With timeoutMs 10000 it
        // becomes 3000; with 1500 it stays 1500.
        int timeoutMs = startup ? Math.min(options.timeoutMs, (int) STARTUP_UPDATE_WAIT_MILLIS)
                : options.timeoutMs;
        return new AppOpsClient(
                options,
                packageName,
                new HttpConfigTransport(endpoint, timeoutMs),
                new PreferencesCache(preferences, options, packageName),
                PopupFrequency.fromPreferences(preferences),
                HostUpdates.forApp(app, preferences),
                AnnouncementFrequency.fromPreferences(preferences),
                analytics,
                System::currentTimeMillis,
                SystemClock::elapsedRealtime,
                mainHandler::post,
                Executors.newSingleThreadScheduledExecutor(),
                (command, delayMillis) -> {
                    // Posts the command to the main looper. The returned canceller removes that
                    // same Runnable instance.
                    mainHandler.postDelayed(command, delayMillis);
                    return () -> mainHandler.removeCallbacks(command);
                },
                startup);
    }

    /**
     * Convenience constructor with no deadline scheduler and no startup scope. Expiry
     * notifications then go through the worker's schedule.
     */
    AppOpsClient(
            AppOpsOptions options,
            String packageName,
            Transport transport,
            Cache cache,
            PopupFrequency popupFrequency,
            HostUpdates hostUpdates,
            AnnouncementFrequency announcementFrequency,
            AnalyticsReporter analytics,
            LongSupplier clock,
            LongSupplier monotonicClock,
            Executor callbacks,
            ScheduledExecutorService worker) {
        this(options, packageName, transport, cache, popupFrequency, hostUpdates, announcementFrequency,
                analytics, clock, monotonicClock, callbacks, worker, null, false);
    }

    AppOpsClient(
            AppOpsOptions options,
            String packageName,
            Transport transport,
            Cache cache,
            PopupFrequency popupFrequency,
            HostUpdates hostUpdates,
            AnnouncementFrequency announcementFrequency,
            AnalyticsReporter analytics,
            LongSupplier clock,
            LongSupplier monotonicClock,
            Executor callbacks,
            ScheduledExecutorService worker,
            DeadlineScheduler deadlines,
            boolean startupScoped) {
        this.options = options;
        this.packageName = packageName;
        this.transport = transport;
        this.cache = cache;
        this.popupFrequency = popupFrequency;
        this.hostUpdates = hostUpdates;
        this.announcementFrequency = announcementFrequency;
        this.analytics = analytics;
        this.clock = clock;
        this.monotonicClock = monotonicClock;
        this.callbacks = callbacks;
        this.worker = worker;
        this.deadlines = deadlines;
        // The deadline is armed before any work is queued, so the 3000 ms wait counts from
        // construction.
        this.cancelStartupDeadline = startupScoped
                ? deadlines.schedule(() -> finishStartupCheck(Result.TIMEOUT),
                        STARTUP_UPDATE_WAIT_MILLIS)
                : null;
        // With a single-thread worker, such as the one initialize builds, this load runs before
        // the refresh task queued next. The cached revision is therefore known before the first
        // fetch is compared against it.
        worker.execute(this::load);
        // A startup refresh uses a 2000 ms throttle and skips the cache-freshness check, and its
        // result goes to finishStartupCheck. A plain refresh uses refreshIntervalMs and honours
        // freshness. The first attempt is never throttled, because lastAttempt starts at -1.
        refresh(startupScoped, startupScoped ? this::finishStartupCheck : null);
    }

    /** Returns true while a startup-scoped update check has not reached a terminal result. */
    public boolean isStartupUpdateCheckPending() {
        // False for clients built without startup scope, after close, and once either a refresh
        // result or TIMEOUT has been stored.
        return !closed && cancelStartupDeadline != null && startupResult.get() == null;
    }

    /** Returns the startup update result, or null while the bounded check is still pending. */
    public Result getStartupUpdateCheckResult() {
        return startupResult.get();
    }

    /**
     * Only the first result wins. It cancels the deadline, or is a no-op when the deadline itself
     * fired, and notifies listeners so they can read getStartupUpdateCheckResult.
     */
    private void finishStartupCheck(Result result) {
        if (!closed && startupResult.compareAndSet(null, result)) {
            cancelStartupDeadline.run();
            notifyListeners();
        }
    }

    /**
     * The config is exposed only while fetchedAt is not in the future and its age is under
     * cacheTtlMs. With a ttl of 60000 and fetchedAt 1000, at now 61000 the result is config null,
     * DEFAULTS, and cacheExpired true. If the clock reads earlier than fetchedAt, the config is
     * hidden but not marked expired.
     */
    public Snapshot getSnapshot() {
        State current = this.state;
        if (current == null) {
            // No state has been accepted yet, so the timestamp reads 0.
            return new Snapshot(null, Source.DEFAULTS, 0L, false, lastFailure);
        }
        long fetchedAt = current.record.fetchedAt;
        long now = clock.getAsLong();
        // Both flags require now >= fetchedAt, so a wall clock set backwards hides the config
        // instead of treating it as fresh.
        boolean elapsed = now >= fetchedAt && now - fetchedAt >= options.cacheTtlMs;
        boolean known = now >= fetchedAt && !elapsed;
        return new Snapshot(
                known ? current.config : null,
                known ? current.source : Source.DEFAULTS,
                fetchedAt,
                elapsed,
                lastFailure);
    }

    public AppOpsConfig getConfig() {
        return getSnapshot().getConfig();
    }

    /** Returns the entries of a container from the current snapshot. */
    public List<AppOpsConfig.Entry> getEntries(String container) {
        // Like every getter built on getConfig, an expired or absent config yields an empty result
        // here, not stale data.
        AppOpsConfig current = getConfig();
        return current == null ? Collections.<AppOpsConfig.Entry>emptyList() : current.getEntries(container);
    }

    /** Returns a named control from the current validated snapshot, or null if absent. */
    public AppOpsConfig.Control getControl(String id) {
        AppOpsConfig current = getConfig();
        return current == null ? null : current.getControl(id);
    }

    /** Records impressions; limited-banner impressions also count against frequency. */
    public boolean recordAdImpression(AppOpsAd ad) {
        return recordAd(ad, "ad_impression");
    }

    /** Records a click on an active creative. */
    public boolean recordAdClick(AppOpsAd ad) {
        return recordAd(ad, "ad_click");
    }

    /**
     * The ad must be in the current active list for its own slot and type at this moment, so a
     * creative that is stale, expired or from another config is refused. The result is false when
     * no reporter is present.
     */
    private boolean recordAd(AppOpsAd ad, String type) {
        AppOpsConfig current = getConfig();
        long now = clock.getAsLong();
        if (closed || ad == null || current == null
                || !current.getAds(ad.getSlotKey(), ad.getType(), now).contains(ad)) return false;
        // Emit exposure only after an active frequency claim succeeds.
        if ("ad_impression".equals(type) && ad.isLimitedBanner() && !popupFrequency.claim(ad, now)) {
            return false;
        }
        // Each event carries the current config revision. The container is null for ad events.
        return analytics != null && analytics.record(new AnalyticsEvent(
                type, current.getRevision(), ad.getId(), null, now));
    }

    /** Records a click only for a currently cached entry inside a declared container. */
    public boolean recordUiEntryClick(String container, AppOpsConfig.Entry entry) {
        AppOpsConfig current = getConfig();
        // The click is counted only if the entry is still in the named container of the current
        // config, so stale entries yield false.
        return !closed && analytics != null && entry != null && current != null
                && current.getEntries(container).contains(entry)
                && analytics.record(new AnalyticsEvent("ui_entry_click", current.getRevision(),
                        entry.getId(), container, clock.getAsLong()));
    }

    /** Records a click on a page entry. */
    public boolean recordPageEntryClick(AppOpsConfig.Entry entry) {
        return recordUiEntryClick("appops.page_entries", entry);
    }

    /** Records app activity under the configured app key. */
    public boolean recordAppActive() {
        // Returns false after close or when no reporter exists; otherwise it passes on the
        // reporter's result.
        return !closed && analytics != null && analytics.recordActive(options.appKey);
    }

    /** Attempts delivery of the queued analytics events. */
    public boolean flushAnalytics() {
        return !closed && analytics != null && analytics.flush();
    }

    public int getAnalyticsPendingCount() {
        // A client built through the package constructor may have a null reporter. It then reports
        // 0 pending and IDLE.
        return analytics == null ? 0 : analytics.pending();
    }

    public AnalyticsResult getAnalyticsResult() {
        return analytics == null ? AnalyticsResult.IDLE : analytics.result();
    }

    public boolean isFeatureEnabled(AppOpsConfig.Feature feature) {
        AppOpsConfig current = getConfig();
        return current != null && current.isFeatureEnabled(feature);
    }

    /** Version code of the installed host app. */
    public long getInstalledVersionCode() {
        return hostUpdates.versionCode;
    }

    public String getInstalledVersionName() {
        return hostUpdates.versionName;
    }

    public AppOpsUpdateCheck checkUpdate() {
        // After close the update check receives a null config, so it runs without remote data.
        return hostUpdates.check(closed ? null : getConfig());
    }

    public boolean skipNormalUpdate(long latestVersionCode) {
        return !closed && hostUpdates.skip(getConfig(), latestVersionCode);
    }

    /** Returns active announcements whose local frequency limit still allows showing them. */
    public List<AppOpsAnnouncement> getAnnouncements(AppOpsAnnouncement.Type type,
                                                     AppOpsAnnouncement.DisplayMode surface) {
        // Filters with canShow, which only queries. Nothing is recorded here, unlike
        // claimAnnouncementDialog.
        AppOpsConfig current = getConfig();
        if (closed || current == null) return Collections.emptyList();
        long now = clock.getAsLong();
        List<AppOpsAnnouncement> eligible = new ArrayList<AppOpsAnnouncement>();
        for (AppOpsAnnouncement item : current.getAnnouncements(type, surface, now)) {
            if (announcementFrequency.canShow(item, now)) eligible.add(item);
        }
        return Collections.unmodifiableList(eligible);
    }

    /** Non-mutating eligibility check for a dialog announcement. */
    public boolean canShowAnnouncementDialog() {
        // Reuses getAnnouncements, so it is false after close or when no usable config exists.
        return !getAnnouncements(null, AppOpsAnnouncement.DisplayMode.DIALOG).isEmpty();
    }

    /** Claims and records the first dialog announcement that may be shown. */
    public AppOpsAnnouncement claimAnnouncementDialog() {
        // Uses show, which both checks and records, so calling it twice may return different items
        // or null. The first item in config order that show accepts is returned.
        AppOpsConfig current = getConfig();
        if (closed || current == null) return null;
        long now = clock.getAsLong();
        for (AppOpsAnnouncement item : current.getAnnouncements(null, AppOpsAnnouncement.DisplayMode.DIALOG, now)) {
            if (announcementFrequency.show(item, now)) return item;
        }
        return null;
    }

    public boolean markAnnouncementShown(AppOpsAnnouncement announcement) {
        // The caller's object is resolved to the live copy first. An announcement whose content
        // changed since it was obtained is therefore not counted.
        AppOpsAnnouncement current = currentAnnouncement(announcement);
        return current != null && announcementFrequency.show(current, clock.getAsLong());
    }

    public boolean markAnnouncementRead(AppOpsAnnouncement announcement) {
        AppOpsAnnouncement current = currentAnnouncement(announcement);
        if (current == null) return false;
        // Marked against the live copy, so the read state follows the current id and content
        // revision.
        announcementFrequency.markRead(current);
        return true;
    }

    public boolean isAnnouncementRead(AppOpsAnnouncement announcement) {
        AppOpsAnnouncement current = currentAnnouncement(announcement);
        return current != null && announcementFrequency.isRead(current);
    }

    public void suppressAnnouncementToday(AppOpsAnnouncement announcement) {
        suppressAnnouncement(announcement, false);
    }

    public void suppressAnnouncementPermanently(AppOpsAnnouncement announcement) {
        suppressAnnouncement(announcement, true);
    }

    /**
     * Silently ignores announcements that are no longer active or whose content revision changed.
     */
    private void suppressAnnouncement(AppOpsAnnouncement announcement, boolean permanent) {
        AppOpsAnnouncement current = currentAnnouncement(announcement);
        if (current != null) {
            announcementFrequency.suppress(current, clock.getAsLong(), permanent);
        }
    }

    /** Returns the currently active announcement with the given id, or null. */
    public AppOpsAnnouncement getActiveAnnouncement(String id) {
        AppOpsConfig current = getConfig();
        if (closed || current == null) return null;
        for (AppOpsAnnouncement item : current.getAnnouncements(null, null, clock.getAsLong())) {
            if (item.getId().equals(id)) return item;
        }
        return null;
    }

    /** Returns the active announcement with the same id and content revision, or null. */
    private AppOpsAnnouncement currentAnnouncement(AppOpsAnnouncement announcement) {
        // Matches by id and then requires an equal content revision. If the caller holds revision
        // 3 and the config now carries 4, this returns null, and every mark and suppress call then
        // does nothing or returns false.
        AppOpsAnnouncement current = announcement == null ? null : getActiveAnnouncement(announcement.getId());
        return current == null || current.getContentRevision() != announcement.getContentRevision()
                ? null : current;
    }

    public long nextAnnouncementBoundaryMillis() {
        AppOpsConfig current = getConfig();
        // Returns 0 after close or without a usable config; otherwise it returns the config's next
        // boundary after now.
        return closed || current == null ? 0L : current.nextAnnouncementBoundary(clock.getAsLong());
    }

    /**
     * Popups and limited banners pass only while canShow allows them. Every other type is returned
     * as long as it is active, and no counts change.
     */
    public List<AppOpsAd> getAds(String slot, AppOpsAd.Type type) {
        AppOpsConfig current = getConfig();
        if (current == null || closed) return Collections.emptyList();
        long now = clock.getAsLong();
        List<AppOpsAd> eligible = new ArrayList<AppOpsAd>();
        for (AppOpsAd item : current.getAds(slot, type, now)) {
            // Popups and limited banners are subject to the local frequency limit.
            if (item.getType() == AppOpsAd.Type.POPUP || item.isLimitedBanner()) {
                if (!popupFrequency.canShow(item, now)) continue;
            }
            eligible.add(item);
        }
        return Collections.unmodifiableList(eligible);
    }

    /** Non-mutating eligibility query for the fixed Primary Banner slot. */
    public List<AppOpsAd> getPrimaryBanners() {
        return getAds("appops.primary_banner", AppOpsAd.Type.BANNER);
    }

    /** Non-mutating eligibility query for the fixed Primary Recommendation slot. */
    public List<AppOpsAd> getPrimaryRecommendations() {
        return getAds("appops.primary_recommendation", AppOpsAd.Type.CARD);
    }

    /** Returns the page entries from the current snapshot. */
    public List<AppOpsConfig.Entry> getPageEntries() {
        return getEntries("appops.page_entries");
    }

    /**
     * Selects and counts the first eligible popup for a slot. Non-mutating queries should use
     * {@link #getAds(String, AppOpsAd.Type)} instead.
     */
    public AppOpsAd claimPopup(String slot) {
        // Unlike getAds this mutates state. claim both checks and counts, and the first popup it
        // accepts is returned.
        AppOpsConfig current = getConfig();
        if (current == null || closed) return null;
        long now = clock.getAsLong();
        for (AppOpsAd item : current.getAds(slot, AppOpsAd.Type.POPUP, now)) {
            if (popupFrequency.claim(item, now)) return item;
        }
        return null;
    }

    /** Hides one popup for today. */
    public void suppressPopupToday(AppOpsAd ad) {
        // Not checked against the current config, so any ad object given is suppressed.
        if (!closed && ad != null) popupFrequency.suppress(ad, clock.getAsLong(), false);
    }

    /** Permanently hides one popup. */
    public void suppressPopupPermanently(AppOpsAd ad) {
        if (!closed && ad != null) popupFrequency.suppress(ad, clock.getAsLong(), true);
    }

    /** Returns the currently active creative in a slot with the given id, or null. */
    public AppOpsAd getActiveAd(String slot, String id) {
        AppOpsConfig current = getConfig();
        if (current == null || closed) return null;
        for (AppOpsAd item : current.getAds(slot, null, clock.getAsLong())) {
            if (item.getId().equals(id)) return item;
        }
        return null;
    }

    /** Next ad schedule boundary after now, or 0 when no usable config exists or the client is closed. */
    public long nextAdBoundaryMillis() {
        AppOpsConfig current = getConfig();
        return current == null || closed ? 0L : current.nextAdBoundary(clock.getAsLong());
    }

    /**
     * The closed check and the add share the lock with close, so a listener can never be added
     * after close has cleared the list. The new listener receives the current snapshot at once.
     */
    public Registration addListener(Listener listener) {
        if (listener == null) throw new NullPointerException("listener");
        Subscription registration = new Subscription(listener);
        synchronized (listeners) {
            if (closed) throw new IllegalStateException("AppOpsClient is closed");
            listeners.add(registration);
        }
        notifyOne(registration);
        return registration;
    }

    /**
     * A routine refresh uses refreshIntervalMs and skips the fetch while the cached config is
     * still fresh.
     */
    public boolean refresh() {
        return refresh(false, null);
    }

    /**
     * Returns true only when a task was queued. It returns false if a refresh is already in
     * flight, the client is closed, or the worker rejects the task.
     */
    public boolean refresh(boolean startupScoped, Completion completion) {
        return queueRefresh(
                startupScoped ? 2_000L : options.refreshIntervalMs,
                !startupScoped,
                completion);
    }

    /**
     * Notifies listeners so update policy is evaluated again, then queues a refresh throttled to one
     * attempt per minute.
     */
    public boolean refreshUpdatePolicyOnResume() {
        // Listeners are notified before the throttle check, so the update policy is evaluated
        // again even when no fetch happens.
        if (closed) return false;
        // Evaluate again for every resume even when the short network throttle skips this refresh.
        notifyListeners();
        // Ignores cache freshness. Only the 60 s gap since the last attempt limits it.
        return queueRefresh(60_000L, false, null);
    }

    /**
     * Flushes analytics on every call, even when the refresh itself is refused. The compareAndSet
     * keeps a second refresh from being queued behind a running one.
     */
    private boolean queueRefresh(long intervalMillis, boolean respectCacheFreshness, Completion completion) {
        flushAnalytics();
        if (closed || !refreshing.compareAndSet(false, true)) return false;
        try {
            worker.execute(() -> {
                Result result;
                try {
                    result = refreshOnce(intervalMillis, respectCacheFreshness);
                } finally {
                    // Clearing the flag in finally lets later refreshes proceed even if
                    // refreshOnce throws.
                    refreshing.set(false);
                }
                // The completion runs on the callback executor. It is skipped if the client closes
                // before the task is queued or before it runs.
                if (completion != null && !closed) {
                    callbacks.execute(() -> { if (!closed) completion.onComplete(result); });
                }
            });
            return true;
        } catch (RejectedExecutionException ignored) {
            // After shutdownNow the executor rejects tasks, so the flag must be reset here or it
            // would stay set.
            refreshing.set(false);
            return false;
        }
    }

    /**
     * Runs once on the worker. A record with no positive fetchedAt, or one stamped after the
     * current time, is skipped.
     */
    private void load() {
        try {
            Cached cached = cache.load();
            if (cached == null || cached.fetchedAt <= 0L
                    || cached.fetchedAt > clock.getAsLong()) return;
            AppOpsConfig parsed = ConfigParser.parse(cached.json, options, packageName);
            // The stored revision must match the one parsed from the stored JSON, otherwise the
            // record is discarded.
            if (parsed.getRevision() == cached.revision) {
                accept(cached, parsed, Source.CACHE);
            }
        } catch (RuntimeException ignored) {
            // An unreadable cache is ignored.
        }
    }

    /**
     * Applies two throttles. The first is the monotonic gap since the last attempt: with an
     * interval of 60000, a last attempt at 100000 and now 130000, it returns THROTTLED.
     * lastAttempt moves only once both checks pass, so a throttled call does not push the window
     * forward.
     */
    private Result refreshOnce(long intervalMillis, boolean respectRemoteCacheFreshness) {
        long now = monotonicClock.getAsLong();
        if (closed || (lastAttempt >= 0L && now - lastAttempt < intervalMillis)) {
            return Result.THROTTLED;
        }
        Snapshot known = getSnapshot();
        // Applies only when the visible snapshot came from the cache. With refreshIntervalMs of
        // one hour and a cached config fetched ten minutes ago, no fetch is made. REMOTE or
        // DEFAULTS sources always proceed.
        if (respectRemoteCacheFreshness && known.getSource() == Source.CACHE
                && clock.getAsLong() - known.getLastSuccessfulRefreshMillis()
                < options.refreshIntervalMs) {
            return Result.THROTTLED;
        }
        lastAttempt = now;
        String json;
        try {
            // A blocking network call on the worker thread. Its exception type decides the Result
            // and Failure below.
            json = transport.fetch();
        } catch (SocketTimeoutException exception) {
            return fail(Result.TIMEOUT, Failure.TIMEOUT, 0);
        } catch (HttpConfigTransport.ResponseException exception) {
            // An HTTP status error counts as a network error and keeps its status. Any other
            // response reason is treated as an invalid config.
            return fail(exception.reason == Failure.HTTP_STATUS
                    ? Result.NETWORK_ERROR : Result.INVALID_CONFIG,
                    exception.reason, exception.status);
        } catch (IOException | SecurityException exception) {
            return fail(Result.NETWORK_ERROR, Failure.NETWORK, 0);
        }

        JsonObject document;
        AppOpsConfig parsed;
        try {
            document = ConfigParser.readDocument(json);
            parsed = ConfigParser.parse(document, options, packageName);
        } catch (ConfigParser.ConfigException exception) {
            return fail(Result.INVALID_CONFIG, exception.reason, 0);
        }
        catch (RuntimeException exception) {
            return fail(Result.INVALID_CONFIG, Failure.SCHEMA, 0);
        }

        // Compares against state rather than the snapshot, so an expired config still blocks a
        // rollback to an older revision.
        State current = state;
        long candidate = parsed.getRevision();
        // A lower revision, or the same revision with different content, is rejected.
        if (current != null && candidate < current.record.revision) {
            return fail(Result.INVALID_CONFIG, Failure.REVISION_ROLLBACK, 0);
        }
        // A plain string match is checked first. Only when the strings differ are both documents
        // parsed and compared structurally, so formatting differences alone are not a conflict.
        if (current != null && candidate == current.record.revision
                && !json.equals(current.record.json)
                && !ConfigParser.sameDocument(document, ConfigParser.readDocument(current.record.json))) {
            return fail(Result.INVALID_CONFIG, Failure.REVISION_CONFLICT, 0);
        }

        // close() can win during parsing; never persist or accept a snapshot after that boundary.
        if (closed) return Result.THROTTLED;
        // fetchedAt is the wall-clock time of acceptance, and both the TTL and the freshness
        // throttle count from it.
        Cached record = new Cached(json, clock.getAsLong(), candidate);
        try {
            cache.save(record);
        } catch (RuntimeException ignored) {
            // A failed save still delivers the config in memory.
        }
        // Reset before accept, so the notification that follows reports NONE.
        lastFailure = NO_FAILURE;
        accept(record, parsed, Source.REMOTE);
        return Result.SUCCESS;
    }

    /**
     * Keeps the previous state, so an older valid config stays visible. Listeners are notified so
     * they can read the new failure.
     */
    private Result fail(Result result, Failure reason, int status) {
        lastFailure = new FailureInfo(reason, status);
        notifyListeners();
        return result;
    }

    /**
     * Under the lock and after a closed check, it swaps the state and replaces the expiry timer.
     * With a ttl of 600000 and a fetch 200000 ms old, the notification fires in 400000 ms. A
     * record already past its TTL gets no timer.
     */
    private void accept(Cached cached, AppOpsConfig parsed, Source source) {
        synchronized (listeners) {
            if (closed) return;
            state = new State(cached, parsed, source);
            if (cancelExpiry != null) cancelExpiry.run();
            long delay = options.cacheTtlMs - (clock.getAsLong() - cached.fetchedAt);
            if (delay > 0L) {
                // Uses the main-thread scheduler when one was supplied; otherwise it uses the
                // worker.
                if (deadlines != null) {
                    cancelExpiry = deadlines.schedule(this::notifyListeners, delay);
                } else {
                    ScheduledFuture<?> expiry =
                            worker.schedule(this::notifyListeners, delay, TimeUnit.MILLISECONDS);
                    cancelExpiry = () -> expiry.cancel(false);
                }
            }
        }
        // Called outside the lock, so callback execution never runs while the listeners monitor is
        // held.
        notifyListeners();
    }

    /**
     * Iterates a copy of the list. A listener added during the loop may be missed here, but
     * addListener already sent it its own snapshot.
     */
    private void notifyListeners() {
        for (Subscription registration : listeners) {
            notifyOne(registration);
        }
    }

    /**
     * The snapshot is built when the callback runs, not when it is queued, so it reflects the
     * latest state and clock. A listener whose subscription was closed has a null field and is
     * skipped.
     */
    private void notifyOne(Subscription registration) {
        callbacks.execute(() -> {
            Listener listener = registration.listener;
            if (!closed && listener != null) listener.onSnapshot(getSnapshot());
        });
    }

    @Override
    public void close() {
        // Idempotent. Setting closed and clearing each listener under the lock stops callbacks
        // that are already queued from reaching any listener.
        synchronized (listeners) {
            if (closed) return;
            closed = true;
            if (cancelStartupDeadline != null) cancelStartupDeadline.run();
            if (cancelExpiry != null) cancelExpiry.run();
            for (Subscription registration : listeners) registration.listener = null;
            listeners.clear();
        }
        // Interrupts a running refresh and drops queued tasks. The closed checks in refreshOnce
        // and accept keep a late result from being published.
        worker.shutdownNow();
        if (analytics != null) analytics.close();
    }

    /**
     * Hex-encodes the SHA-256 of the package, a newline and the endpoint, giving "appops_"
     * followed by 64 lowercase hex digits.
     */
    static String cacheName(URI endpoint, String packageName) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((packageName + '\n' + endpoint).getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder("appops_");
            for (byte value : digest) {
                // The byte is promoted to int with sign extension, and the mask keeps one nibble.
                // Byte 0xA3 (-93) becomes 'a' then '3'.
                result.append(Character.forDigit((value >>> 4) & 0x0F, 16));
                result.append(Character.forDigit(value & 0x0F, 16));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * An immutable triple, published as one unit through the volatile state field.
     */
    private static final class State {
        final Cached record;
        final AppOpsConfig config;
        final Source source;

        State(Cached record, AppOpsConfig config, Source source) {
            this.record = record;
            this.config = config;
            this.source = source;
        }
    }

    /**
     * Failure reason together with its HTTP status, where the status is 0 when none applies.
     */
    private static final class FailureInfo {
        final Failure reason;
        final int status;

        FailureInfo(Failure reason, int status) {
            this.reason = reason;
            this.status = status;
        }
    }

    /** Reason for the latest failed refresh. */
    public enum Failure {
        /** No failure since the last accepted configuration. */
        NONE,
        /** The request timed out. */
        TIMEOUT,
        /** The request failed with an I/O or security error. */
        NETWORK,
        /**
         * Raised by a response exception. refreshOnce maps it to NETWORK_ERROR and keeps the
         * status code.
         */
        HTTP_STATUS,
        /**
         * When carried by a transport or parser exception, refreshOnce maps it to INVALID_CONFIG.
         */
        JSON_FORMAT,
        /** The configuration could not be parsed. */
        SCHEMA,
        APP_IDENTITY,
        RESPONSE_TOO_LARGE,
        /** The received revision was lower than the accepted one. */
        REVISION_ROLLBACK,
        /** The same revision was returned with different content. */
        REVISION_CONFLICT
    }

    /** Outcome of analytics delivery. */
    public enum AnalyticsResult {
        /**
         * Also returned when the client has no analytics reporter.
         */
        IDLE,
        SENT,
        PARTIAL,
        REJECTED,
        RETRY_LATER
    }

    /** Fetches the raw configuration document. */
    interface Transport {
        /**
         * refreshOnce maps SocketTimeoutException to TIMEOUT, a response exception to its reason,
         * and any other IOException to NETWORK.
         */
        String fetch() throws IOException;
    }

    /** Schedules a delayed command and returns a canceller for it. */
    interface DeadlineScheduler {
        /**
         * The returned canceller must be safe to run after the command has already fired.
         */
        Runnable schedule(Runnable command, long delayMillis);
    }

    /**
     * load may return null when nothing is stored. refreshOnce swallows runtime exceptions from
     * save, and load swallows them from its own call.
     */
    interface Cache {
        Cached load();

        void save(Cached cached);
    }

    /**
     * fetchedAt is in wall-clock milliseconds, and revision is the parsed config revision saved
     * beside the raw JSON.
     */
    static final class Cached {
        final String json;
        final long fetchedAt;
        final long revision;

        Cached(String json, long fetchedAt, long revision) {
            this.json = json;
            this.fetchedAt = fetchedAt;
            this.revision = revision;
        }
    }

    /**
     * Stores a single record under the keys snapshot, fetchedAt and revision in the hashed
     * per-endpoint preferences.
     */
    private static final class PreferencesCache implements Cache {
        private final SharedPreferences preferences;
        private final AppOpsOptions options;
        private final String packageName;

        PreferencesCache(
                SharedPreferences preferences, AppOpsOptions options, String packageName) {
            this.preferences = preferences;
            this.options = options;
            this.packageName = packageName;
        }

        @Override
        public Cached load() {
            synchronized (preferences) {
                // A missing fetchedAt reads as 0, which makes the client's load skip the record.
                String json = preferences.getString("snapshot", null);
                return json == null ? null : new Cached(
                        json,
                        preferences.getLong("fetchedAt", 0L),
                        preferences.getLong("revision", 0L));
            }
        }

        @Override
        public void save(Cached cached) {
            synchronized (preferences) {
                Cached current = null;
                try {
                    // Stored values of an unexpected type throw ClassCastException and are then
                    // treated as empty.
                    current = load();
                } catch (ClassCastException ignored) {
                    current = null;
                }
                // Keeps a newer stored record: one not dated in the future, with a higher revision
                // or the same revision fetched later, that still parses to its stored revision. If
                // stored revision 5 exists, an incoming 4 is dropped. Otherwise the record is
                // overwritten.
                if (current != null && current.fetchedAt <= System.currentTimeMillis()
                        && (current.revision > cached.revision
                        || (current.revision == cached.revision
                        && current.fetchedAt > cached.fetchedAt))) {
                    try {
                        AppOpsConfig stored =
                                ConfigParser.parse(current.json, options, packageName);
                        if (stored.getRevision() == current.revision) return;
                    } catch (RuntimeException ignored) {
                        // An unparsable stored config is overwritten.
                    }
                }
                // commit writes synchronously, so the record is on disk before the lock is
                // released.
                preferences.edit()
                        .putString("snapshot", cached.json)
                        .putLong("fetchedAt", cached.fetchedAt)
                        .putLong("revision", cached.revision)
                        .commit();
            }
        }
    }

    /** Handle that removes its listener when closed. */
    public interface Registration extends AutoCloseable {
        @Override
        void close();
    }

    /** Receives the result of one refresh attempt. */
    public interface Completion {
        void onComplete(Result result);
    }

    /**
     * close is idempotent. Clearing the field first also stops callbacks that were already queued.
     */
    private final class Subscription implements Registration {
        private volatile Listener listener;

        Subscription(Listener listener) {
            this.listener = listener;
        }

        @Override
        public void close() {
            listener = null;
            listeners.remove(this);
        }
    }

    /** Receives snapshots on the callback executor; no delivery happens after close. */
    public interface Listener {
        void onSnapshot(Snapshot snapshot);
    }

    /**
     * Outcome of one refresh attempt, passed to Completion. THROTTLED also covers a fetch
     * discarded because close happened first.
     */
    public enum Result {
        SUCCESS,
        THROTTLED,
        TIMEOUT,
        NETWORK_ERROR,
        INVALID_CONFIG
    }

    /**
     * DEFAULTS means no usable config: none has been accepted, or the one held has expired.
     */
    public enum Source {
        DEFAULTS,
        CACHE,
        REMOTE
    }

    /**
     * An immutable view built by getSnapshot for each read or callback.
     */
    public static final class Snapshot {
        private final AppOpsConfig config;
        private final Source source;
        private final long lastSuccessfulRefreshMillis;
        private final boolean cacheExpired;
        private final FailureInfo lastFailure;

        Snapshot(
                AppOpsConfig config,
                Source source,
                long lastSuccessfulRefreshMillis,
                boolean cacheExpired,
                FailureInfo lastFailure) {
            this.config = config;
            this.source = source;
            this.lastSuccessfulRefreshMillis = lastSuccessfulRefreshMillis;
            this.cacheExpired = cacheExpired;
            this.lastFailure = lastFailure;
        }

        public AppOpsConfig getConfig() {
            return config;
        }

        public Source getSource() {
            return source;
        }

        /**
         * The fetchedAt of the held state even when expired or hidden; 0 when no state exists.
         */
        public long getLastSuccessfulRefreshMillis() {
            return lastSuccessfulRefreshMillis;
        }

        /**
         * True only when the held config's age has reached cacheTtlMs, not when the clock reads
         * earlier than fetchedAt.
         */
        public boolean isCacheExpired() {
            return cacheExpired;
        }

        /** Reason for the latest failed refresh, or NONE. */
        public Failure getLastFailure() {
            return lastFailure.reason;
        }

        /** HTTP status for the last failure, or zero when no HTTP status exists. */
        public int getLastHttpStatus() {
            return lastFailure.status;
        }
    }
}
