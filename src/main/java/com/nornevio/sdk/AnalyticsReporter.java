/*
 * Queues analytics events in memory, persists them through a Store and delivers them in batches
 * through a Transport on a worker executor. Callers touch the queue only under the object lock and
 * then call schedule. The scheduled and requested flags keep at most one work loop running, and a
 * request that arrives mid-pass triggers another pass. Each pass loads the persisted queue once
 * and turns a pending app-active signal into at most one activity event per day. It then sends
 * batches of 20 until the queue empties, the reporter closes or a failure sets a backoff.
 */
package com.nornevio.sdk;

import android.content.SharedPreferences;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

final class AnalyticsReporter {
    static final int LIMIT = 200;
    private static final int BATCH = 20;
    private static final long TTL = TimeUnit.DAYS.toMillis(7);
    private static final int MAX_ATTEMPTS = 8;

    interface Store {
        String load();
        void save(String queue);
        /**
         * These defaults serve stores without installation or activity-day support; the
         * two-argument save drops the day.
         */
        default String installationId() {
            throw new UnsupportedOperationException();
        }
        default String activeDay() {
            return "";
        }
        default void save(String queue, String activeDay) {
            save(queue);
        }
    }

    private static synchronized String installationId(SharedPreferences preferences) {
        String id = preferences.getString("id", null);
        if (id != null) return id;
        String generated = UUID.randomUUID().toString();
        // commit is synchronous and reports failure, so an id that cannot be stored is never
        // handed out, and the static lock keeps concurrent callers from generating different ids.
        if (!preferences.edit().putString("id", generated).commit()) {
            throw new IllegalStateException("Installation storage unavailable");
        }
        return generated;
    }

    static Store preferences(
            SharedPreferences storage, SharedPreferences installation) {
        return new Store() {
            @Override public String load() {
                return storage.getString("queue", "[]");
            }
            @Override public String installationId() {
                return AnalyticsReporter.installationId(installation);
            }
            @Override public String activeDay() {
                return storage.getString("active_day", "");
            }

            @Override public void save(String queue) {
                // Saving only the queue writes the currently stored active day back alongside it.
                save(queue, activeDay());
            }

            @Override public void save(String queue, String day) {
                if (!storage.edit().putString("queue", queue)
                        .putString("active_day", day).commit()) {
                    throw new IllegalStateException("Analytics storage unavailable");
                }
            }
        };
    }

    interface Transport { AppOpsClient.AnalyticsResult send(List<AnalyticsEvent> events) throws IOException; }

    private final Store store;
    private final Transport transport;
    private final LongSupplier clock;
    private final LongSupplier elapsed;
    private final ExecutorService worker;
    private final ArrayDeque<AnalyticsEvent> queue = new ArrayDeque<>();
    private boolean scheduled;
    private boolean loaded;
    private boolean requested;
    private volatile boolean closed;
    /**
     * retryAt is measured on the elapsed clock, while event ages use the wall clock.
     */
    private long retryAt;
    private int failures;
    private volatile AppOpsClient.AnalyticsResult result = AppOpsClient.AnalyticsResult.IDLE;
    private String activeDay;
    private long activeTime;
    private String activeAppKey;

    AnalyticsReporter(
            Store store, Transport transport, LongSupplier clock,
            LongSupplier elapsed, ExecutorService worker) {
        this.store = store;
        this.transport = transport;
        this.clock = clock;
        this.elapsed = elapsed;
        this.worker = worker;
    }

    boolean record(AnalyticsEvent event) {
        synchronized (this) {
            if (closed) return false;
            queue.addLast(event);
            // Once the queue exceeds LIMIT the oldest event is dropped, so recording a 201st event
            // evicts the first.
            if (queue.size() > LIMIT) queue.removeFirst();
            schedule();
            return true;
        }
    }

    boolean flush() {
        synchronized (this) {
            if (closed) return false;
            schedule();
            return true;
        }
    }

    /**
     * Only the latest app key and time are kept; the activity event itself is built on the worker.
     */
    boolean recordActive(String appKey) {
        synchronized (this) {
            if (closed) return false;
            activeTime = clock.getAsLong();
            activeAppKey = appKey;
            schedule();
            return true;
        }
    }

    private void enqueueActivity() {
        String appKey;
        long time;
        synchronized (this) {
            appKey = activeAppKey;
            time = activeTime;
            // Clearing the key under the lock consumes the signal, so a later pass does nothing
            // unless recordActive is called again.
            activeAppKey = null;
        }
        if (appKey == null) return;
        String day = AnalyticsEvent.dayAt(time);
        // activeDay comes from storage in load, which runs before this, so an activity already
        // counted today is not repeated after a restart; the next save in send persists the new
        // day.
        if (day.equals(activeDay)) return;
        AnalyticsEvent event = AnalyticsEvent.active(
                store.installationId(), appKey, day, time);
        synchronized (this) {
            queue.addLast(event);
            if (queue.size() > LIMIT) queue.removeFirst();
        }
        activeDay = day;
    }

    synchronized int pending() {
        return queue.size();
    }

    AppOpsClient.AnalyticsResult result() {
        return result;
    }

    /**
     * The final pass still runs after shutdown, which refuses only new tasks; send then persists
     * the queue without contacting the transport.
     */
    synchronized void close() {
        if (closed) return;
        closed = true;
        schedule();
        worker.shutdown();
    }

    private void schedule() {
        requested = true;
        if (scheduled) return;
        scheduled = true;
        worker.execute(this::work);
    }

    /**
     * requested is cleared before the pass and checked after it, so a schedule call during the
     * pass forces another loop instead of being lost.
     */
    private void work() {
        for (;;) {
            synchronized (this) {
                requested = false;
            }
            try {
                // loaded, activeDay, retryAt and failures are touched only inside the single
                // running work loop, so they need no lock.
                if (!loaded) load();
                enqueueActivity();
                send();
            } catch (RuntimeException exception) {
                result = AppOpsClient.AnalyticsResult.RETRY_LATER;
            }
            synchronized (this) {
                if (!requested) {
                    scheduled = false;
                    return;
                }
            }
        }
    }

    private void load() {
        List<AnalyticsEvent> stored = new ArrayList<>();
        try {
            activeDay = store.activeDay();
            String raw = store.load();
            // A stored queue over 128 KiB is ignored entirely rather than parsed.
            if (raw != null && raw.length() <= 128 * 1024) {
                JsonArray array = JsonParser.parseString(raw).getAsJsonArray();
                for (var item : array) {
                    try {
                        stored.add(AnalyticsEvent.restore(item.getAsJsonObject()));
                    } catch (RuntimeException ignored) {
                        // Skip malformed items without discarding valid ones.
                    }
                    if (stored.size() == LIMIT) break;
                }
            }
        } catch (RuntimeException ignored) {
            // Unreadable storage leaves only the events read so far.
        }
        synchronized (this) {
            // Walking backwards with addFirst places stored events, in their saved order, ahead of
            // any recorded this session without exceeding LIMIT. With 190 events already queued,
            // only the last 10 of 30 stored events fit.
            for (int index = stored.size() - 1;
                 index >= 0 && queue.size() < LIMIT; index--) {
                queue.addFirst(stored.get(index));
            }
        }
        if (activeDay == null) activeDay = "";
        loaded = true;
    }

    private void save(List<AnalyticsEvent> events) {
        JsonArray array = new JsonArray();
        for (AnalyticsEvent event : events) array.add(event.saved());
        store.save(array.toString(), activeDay);
    }

    private synchronized List<AnalyticsEvent> pendingAt(long now) {
        // Drops events older than TTL, dated in the future or already tried MAX_ATTEMPTS times,
        // then returns a copy so sending needs no lock.
        queue.removeIf(event -> (event.createdAt < now - TTL
                || event.createdAt > now || event.attempts >= MAX_ATTEMPTS));
        return new ArrayList<>(queue);
    }

    private void send() {
        for (;;) {
            List<AnalyticsEvent> snapshot = pendingAt(clock.getAsLong());
            // Saving every snapshot persists expiry and the removal of earlier batches before any
            // network call.
            save(snapshot);
            if (snapshot.isEmpty() || closed || elapsed.getAsLong() < retryAt) return;
            List<AnalyticsEvent> batch = snapshot.subList(0, Math.min(snapshot.size(), BATCH));
            try {
                result = transport.send(batch);
            } catch (IOException | RuntimeException ignored) {
                for (var event : batch) event.attempts++;
                // The backoff doubles from 15 seconds with each consecutive failure up to a 10
                // minute cap. Failure counts 0, 1 and 2 wait 15, 30 and 60 seconds, count 5 waits
                // 480 seconds, and from count 6 on the wait is capped at 600 seconds.
                retryAt = elapsed.getAsLong()
                        + Math.min(10 * 60_000L, 15_000L << Math.min(failures++, 6));
                save(pendingAt(clock.getAsLong()));
                result = AppOpsClient.AnalyticsResult.RETRY_LATER;
                return;
            }
            // Any returned result, including REJECTED or PARTIAL, counts as handled, so the batch
            // leaves the queue and is not retried.
            failures = 0;
            retryAt = 0;
            synchronized (this) {
                // removeAll matches the same event objects the snapshot copied, which leaves
                // events recorded in the meantime in place.
                queue.removeAll(batch);
            }
        }
    }
}
