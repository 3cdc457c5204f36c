/*
 * Decides whether an announcement may be shown now, and records shows, reads and suppressions in a
 * string store as one encoded record per announcement id. Each public method reads the record,
 * checks or updates it, and writes it back inside a block synchronized on the shared lock. That
 * lock keeps read-modify-write sequences from different threads from interleaving. Show and
 * suppression rules count calendar days in UTC+8, while read state compares content revisions.
 */
package com.nornevio.sdk;

import android.content.SharedPreferences;

/**
 * Durable client-side frequency ledger keyed by announcement id.
 */
final class AnnouncementFrequency {
    /**
     * Minimal string key-value storage that the ledger persists through, so a backing other than
     * preferences can be passed to the constructor.
     */
    interface Store {
        String get(String key);

        void set(String key, String value);
    }

    /**
     * Sentinel day far below any real day index, so a fresh record is never treated as suppressed
     * and always passes the daily check.
     */
    private static final long NO_DAY = -1_000_000L;
    private final Store store;
    /**
     * Every method holds this monitor. fromPreferences passes the preferences object itself, so
     * ledgers built over the same preferences instance share one lock.
     */
    private final Object lock;

    AnnouncementFrequency(Store store, Object lock) {
        this.store = store;
        this.lock = lock;
    }

    static AnnouncementFrequency fromPreferences(SharedPreferences preferences) {
        return new AnnouncementFrequency(new Store() {
            @Override public String get(String key) {
                try {
                    // Keys are prefixed to keep them apart from other entries in the same
                    // preferences. A value stored under the key with another type throws
                    // ClassCastException and is read as no record.
                    return preferences.getString("announcement:" + key, "");
                } catch (ClassCastException error) {
                    return "";
                }
            }

            @Override public void set(String key, String value) {
                // apply() updates the in-memory preferences at once and writes to disk
                // asynchronously, so a following read already sees the new value.
                preferences.edit().putString("announcement:" + key, value).apply();
            }
        }, preferences);
    }

    boolean canShow(AppOpsAnnouncement announcement, long nowMillis) {
        synchronized (lock) {
            return canShow(announcement, nowMillis, read(announcement.getId()));
        }
    }

    boolean show(AppOpsAnnouncement announcement, long nowMillis) {
        synchronized (lock) {
            State state = read(announcement.getId());
            if (!canShow(announcement, nowMillis, state)) {
                return false;
            }
            // max keeps both counters from going backward when the current revision or clock is
            // lower than what was recorded.
            state.shownRevision = Math.max(state.shownRevision, announcement.getContentRevision());
            state.shownDay = Math.max(state.shownDay, day(nowMillis));
            save(announcement.getId(), state);
            return true;
        }
    }

    boolean isRead(AppOpsAnnouncement announcement) {
        synchronized (lock) {
            return read(announcement.getId()).readRevision >= announcement.getContentRevision();
        }
    }

    void markRead(AppOpsAnnouncement announcement) {
        synchronized (lock) {
            State state = read(announcement.getId());
            if (state.readRevision < announcement.getContentRevision()) {
                state.readRevision = announcement.getContentRevision();
                save(announcement.getId(), state);
            }
        }
    }

    void suppress(AppOpsAnnouncement announcement, long nowMillis, boolean permanent) {
        synchronized (lock) {
            State state = read(announcement.getId());
            // Recording today blocks the rest of that day, because canShow refuses while today <=
            // suppressedDay. For example, suppressing on day 20000 hides the item until day 20001.
            state.suppressedDay = Math.max(state.suppressedDay, day(nowMillis));
            // |= makes permanent suppression sticky, so a later non-permanent call can't clear it.
            state.permanent |= permanent;
            save(announcement.getId(), state);
        }
    }

    private static boolean canShow(AppOpsAnnouncement announcement, long nowMillis, State state) {
        long today = day(nowMillis);
        if (!announcement.activeAt(nowMillis) || state.permanent || today <= state.suppressedDay) {
            return false;
        }
        switch (announcement.getFrequency()) {
            case ONCE_PER_REVISION:
                // Example: revision 3 with shown 2 and read 0 passes. After show or markRead
                // records 3, it fails until the revision rises.
                return announcement.getContentRevision()
                        > Math.max(state.shownRevision, state.readRevision);
            case DAILY:
                return today > state.shownDay;
            // PAGE_ENTRY keeps no stored limit and shows whenever the item is active and not
            // suppressed.
            default:
                return true;
        }
    }

    /** Day index in UTC+8. */
    private static long day(long nowMillis) {
        // Adding 8 hours moves the day boundary to UTC+8, and floorDiv keeps indexes correct
        // before the epoch. For example, 57,600,000 ms (16:00 UTC on day 0) gives (57,600,000 +
        // 28,800,000) / 86,400,000 = 1.
        return Math.floorDiv(nowMillis + 28_800_000L, 86_400_000L);
    }

    private static final class State {
        long shownRevision;
        long readRevision;
        long shownDay = NO_DAY;
        long suppressedDay = NO_DAY;
        boolean permanent;
    }

    private State read(String key) {
        String encoded = store.get(key);
        // Records are five colon-separated fields: shown revision, read revision, shown day,
        // suppressed day and permanent flag. Any other shape, a missing value or a non-numeric
        // field yields a fresh State.
        String[] parts = encoded == null ? new String[0] : encoded.split(":");
        if (parts.length == 5) {
            try {
                State state = new State();
                state.shownRevision = Long.parseLong(parts[0]);
                state.readRevision = Long.parseLong(parts[1]);
                state.shownDay = Long.parseLong(parts[2]);
                state.suppressedDay = Long.parseLong(parts[3]);
                state.permanent = "1".equals(parts[4]);
                return state;
            } catch (NumberFormatException ignored) {
            }
        }
        return new State();
    }

    private void save(String key, State state) {
        store.set(key, state.shownRevision + ":" + state.readRevision
                + ":" + state.shownDay + ":" + state.suppressedDay + ":" + (state.permanent ? "1" : "0"));
    }
}
