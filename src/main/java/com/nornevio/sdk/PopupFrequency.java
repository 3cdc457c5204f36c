/*
 * Decides whether a popup or limited banner ad may be shown today, and records showings and
 * dismissals per ad. Each ad's state is a colon-separated string of shown day, next allowed day,
 * suppressed day and a permanent flag. It is read and rewritten in a Store under a shared lock, so
 * check-and-record is atomic. Days count from the epoch in a calendar shifted eight hours ahead of
 * UTC.
 */
package com.nornevio.sdk;

import android.content.SharedPreferences;

final class PopupFrequency {
  interface Store {
    String get(String id);

    void set(String id, String value);
  }

  private static final long DAY_MS = 24L * 60L * 60L * 1000L;
  private static final long BEIJING_OFFSET_MS = 8L * 60L * 60L * 1000L;

  private final Store store;

  /**
   * fromPreferences passes the SharedPreferences object itself, so instances over the same
   * preferences serialize on one lock.
   */
  private final Object lock;

  PopupFrequency(Store store, Object lock) {
    this.store = store;
    this.lock = lock;
  }

  static PopupFrequency fromPreferences(SharedPreferences preferences) {
    return new PopupFrequency(new Store() {
      @Override
      public String get(String id) {
        try {
          return preferences.getString("popup:" + id, "");
        } catch (ClassCastException ignored) {
          return "";
        }
      }

      @Override
      public void set(String id, String value) {
        preferences.edit().putString("popup:" + id, value).apply();
      }
    }, preferences);
  }

  boolean canShow(AppOpsAd ad, long nowMillis) {
    synchronized (lock) {
      return canShow(ad, nowMillis, read(ad.getAdId()));
    }
  }

  /** Atomically checks and records a showing of this ad. */
  boolean claim(AppOpsAd ad, long nowMillis) {
    synchronized (lock) {
      final State state = read(ad.getAdId());
      if (!canShow(ad, nowMillis, state)) {
        return false;
      }
      // With interval 3, a claim on day 100 stores shown 100 and next 103, so days 101 and 102 are
      // refused and day 103 passes.
      final long day = day(nowMillis);
      write(ad.getAdId(), day, day + ad.getIntervalDays(), state.suppressedDay, false);
      return true;
    }
  }

  void suppress(AppOpsAd ad, long nowMillis, boolean permanently) {
    if (ad.getType() != AppOpsAd.Type.POPUP) {
      return;
    }
    synchronized (lock) {
      final State state = read(ad.getAdId());
      // Keeps shown and next days, only moves the suppressed day forward and never clears
      // permanent; suppressing on day 100 blocks the rest of that day.
      write(
          ad.getAdId(),
          state.shownDay,
          state.nextDay,
          Math.max(day(nowMillis), state.suppressedDay),
          permanently || state.permanent);
    }
  }

  private static boolean canShow(AppOpsAd ad, long nowMillis, State state) {
    final long day = day(nowMillis);
    // With interval 0, next equals the shown day, but the max(1, …) term still refuses a second
    // showing on the same day.
    return (ad.getType() == AppOpsAd.Type.POPUP || ad.isLimitedBanner())
        && ad.activeAt(nowMillis)
        && !state.permanent
        && day > state.suppressedDay
        && day >= state.nextDay
        && day - state.shownDay >= Math.max(1, ad.getIntervalDays());
  }

  private static long day(long timestamp) {
    // floorDiv keeps days right before the epoch: timestamp -28,800,001 gives floorDiv(-1, DAY_MS)
    // = -1, where plain division would give 0.
    return Math.floorDiv(timestamp + BEIJING_OFFSET_MS, DAY_MS);
  }

  private State read(String adId) {
    final String value = store.get(adId);
    final String[] parts = value == null ? new String[0] : value.split(":");
    if (parts.length == 4) {
      try {
        return new State(
            Long.parseLong(parts[0]),
            Long.parseLong(parts[1]),
            Long.parseLong(parts[2]),
            "1".equals(parts[3]));
      } catch (NumberFormatException ignored) {
        // Corrupt local frequency state should never suppress an advertisement.
      }
    }
    // Missing, short or unparsable state falls back to days so far in the past that every day
    // check passes, as if the ad had never been shown.
    return new State(-1_000_000L, -1_000_000L, -1_000_000L, false);
  }

  private void write(
      String adId,
      long shownDay,
      long nextDay,
      long suppressedDay,
      boolean permanent) {
    store.set(
        adId,
        shownDay + ":" + nextDay + ":" + suppressedDay + ":"
            + (permanent ? "1" : "0"));
  }

  private static final class State {
    final long shownDay;
    final long nextDay;
    final long suppressedDay;
    final boolean permanent;

    State(
        long shownDay,
        long nextDay,
        long suppressedDay,
        boolean permanent) {
      this.shownDay = shownDay;
      this.nextDay = nextDay;
      this.suppressedDay = suppressedDay;
      this.permanent = permanent;
    }
  }
}
