/*
 * Supplies the host app's installed version and remembers which update version the user chose to
 * skip. forApp reads the version from PackageManager and keeps the skipped code in the given
 * SharedPreferences, and check and skip use both to judge the config's update against the running
 * build.
 */
package com.nornevio.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.function.LongConsumer;
import java.util.function.LongSupplier;

final class HostUpdates {
  private static final String SKIPPED = "update.skippedVersionCode";

  final String versionName;
  final long versionCode;

  private final LongSupplier readSkipped;
  private final LongConsumer saveSkipped;

  HostUpdates(
      String versionName,
      long versionCode,
      LongSupplier readSkipped,
      LongConsumer saveSkipped) {
    this.versionName = versionName;
    this.versionCode = versionCode;
    this.readSkipped = readSkipped;
    this.saveSkipped = saveSkipped;
  }

  /**
   * If package info cannot be read, versionName stays null and versionCode 0; a stored skip value
   * of the wrong type reads as 0.
   */
  static HostUpdates forApp(Context context, SharedPreferences preferences) {
    String versionName = null;
    long versionCode = 0;
    try {
      final PackageInfo info = context.getPackageManager().getPackageInfo(
          context.getPackageName(), 0);
      versionName = info.versionName;
      versionCode = versionCode(info);
    } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
      // The host has no usable package metadata from which to compare.
    }
    return new HostUpdates(
        versionName,
        versionCode,
        () -> {
          try {
            return preferences.getLong(SKIPPED, 0L);
          } catch (ClassCastException ignored) {
            return 0L;
          }
        },
        version -> preferences.edit().putLong(SKIPPED, version).apply());
  }

  private static long versionCode(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28
        ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Evaluates first with no skipped version and reads the stored skip only when an update would
   * otherwise be offered.
   */
  AppOpsUpdateCheck check(AppOpsConfig config) {
    AppOpsUpdateCheck result =
        AppOpsUpdateCheck.evaluate(config, versionCode, 0);
    return result.getStatus() != AppOpsUpdateCheck.Status.UPDATE_AVAILABLE
        ? result
        : AppOpsUpdateCheck.evaluate(config, versionCode, readSkipped.getAsLong());
  }

  /**
   * Saves release only when a current check, which already honors any earlier skip, still offers
   * exactly that version code; a stale or mismatched release saves nothing and returns false.
   */
  boolean skip(AppOpsConfig config, long release) {
    final AppOpsUpdateCheck result = check(config);
    if (result.getStatus() != AppOpsUpdateCheck.Status.UPDATE_AVAILABLE
        || result.getUpdate().getLatestVersionCode() != release) {
      return false;
    }
    saveSkipped.accept(release);
    return true;
  }
}
