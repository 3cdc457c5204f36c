/*
 * Reduces a config snapshot, the installed version code and a skipped version code to one status.
 * The result is paired with the update it was judged against.
 */
package com.nornevio.sdk;

public final class AppOpsUpdateCheck {
    public enum Status { NO_UPDATE, UPDATE_AVAILABLE, IMPORTANT_UPDATE, BELOW_MIN_SUPPORTED, FORCE_UPDATE_REQUIRED, UPDATE_DISABLED, CONFIG_UNAVAILABLE, SKIPPED }
    private final Status status; private final AppOpsUpdate update;
    private AppOpsUpdateCheck(Status status, AppOpsUpdate update) { this.status=status; this.update=update; }
    public Status getStatus() { return status; } public AppOpsUpdate getUpdate() { return update; }
    /**
     * NO_UPDATE, SKIPPED, UPDATE_DISABLED and CONFIG_UNAVAILABLE are not actionable.
     */
    public boolean hasActionableUpdate() { return status==Status.UPDATE_AVAILABLE || status==Status.IMPORTANT_UPDATE || status==Status.BELOW_MIN_SUPPORTED || status==Status.FORCE_UPDATE_REQUIRED; }

    static AppOpsUpdateCheck evaluate(AppOpsConfig config, long current, long skipped) {
        AppOpsUpdate update = config == null ? null : config.getUpdate();
        // The first matching rule wins. With latest 12 and min 11, installed 10 gives
        // BELOW_MIN_SUPPORTED unless forced; installed 11 with skipped 12 gives SKIPPED, but only
        // for a normal-level update. An installed code below 1 gives CONFIG_UNAVAILABLE.
        Status status = config == null || current < 1 ? Status.CONFIG_UNAVAILABLE
                : !config.isFeatureEnabled(AppOpsConfig.Feature.UPDATES) ? Status.UPDATE_DISABLED
                : update == null ? Status.CONFIG_UNAVAILABLE
                : current >= update.getLatestVersionCode() ? Status.NO_UPDATE
                : update.isForceUpdate() ? Status.FORCE_UPDATE_REQUIRED
                : current < update.getMinSupportedVersionCode() ? Status.BELOW_MIN_SUPPORTED
                : update.getLevel() == AppOpsUpdate.Level.IMPORTANT ? Status.IMPORTANT_UPDATE
                : skipped == update.getLatestVersionCode() ? Status.SKIPPED : Status.UPDATE_AVAILABLE;
        return new AppOpsUpdateCheck(status, update);
    }
}
