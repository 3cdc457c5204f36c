/*
 * Holds one parsed remote configuration snapshot and answers queries from it. Every answer is
 * gated first on the app-level enabled flag and then on the per-feature flags. Slots, controls,
 * ads, announcements and the update all come in through the constructor. Ads and announcements are
 * filtered at query time against a clock value the caller supplies. The package-private boundary
 * methods report the next instant at which the set of active ads or announcements can change, or 0
 * when nothing remains to schedule.
 */
package com.nornevio.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AppOpsConfig {
    public enum Visibility { DEFAULT, SHOW, HIDE }
    public enum Feature { ADS, UPDATES, ANNOUNCEMENTS }
    public enum Layout { GRID, HORIZONTAL, LIST }
    public enum SlotStatus { APP_DISABLED, MISSING, DISABLED, EMPTY, READY }

    /**
     * Keys of built-in slots: the banner and recommendation keys are looked up in managedAdSlots,
     * and the page-entries key in slots.
     */
    static final String PRIMARY_BANNER = "appops.primary_banner";
    static final String PRIMARY_RECOMMENDATION = "appops.primary_recommendation";
    static final String PAGE_ENTRIES = "appops.page_entries";

    private final String appKey, packageName, appName, publishedAt;
    private final long revision;
    private final boolean enabled, ads, updates, announcements;
    private final Map<String, Slot> slots;
    private final Map<String, Control> controls;
    private final List<AppOpsAd> placements;
    private final AppOpsUpdate update;
    private final List<AppOpsAnnouncement> announcementItems;
    private final Set<String> managedAdSlots;

    AppOpsConfig(String appKey, long revision, String publishedAt, String appName, String packageName,
                 boolean enabled, boolean ads, boolean updates, boolean announcements,
                 Map<String, Slot> slots, Map<String, Control> controls, List<AppOpsAd> placements,
                 AppOpsUpdate update, List<AppOpsAnnouncement> announcementItems, Set<String> managedAdSlots) {
        this.appKey = appKey;
        this.revision = revision;
        this.publishedAt = publishedAt;
        this.appName = appName;
        this.packageName = packageName;
        this.enabled = enabled;
        this.ads = ads;
        this.updates = updates;
        this.announcements = announcements;
        // Only the two maps are wrapped read-only; the ad list, announcement list and managed-slot
        // set are stored exactly as given, so the caller must leave them unchanged afterwards.
        this.slots = Collections.unmodifiableMap(slots);
        this.controls = Collections.unmodifiableMap(controls);
        this.placements = placements;
        this.update = update;
        this.announcementItems = announcementItems;
        this.managedAdSlots = managedAdSlots;
    }

    public String getAppKey() { return appKey; }
    public long getRevision() { return revision; }
    public String getPublishedAt() { return publishedAt; }
    public String getAppName() { return appName; }
    public String getPackageName() { return packageName; }
    public String getPlatform() { return "android"; }
    public boolean isEnabled() { return enabled; }
    public int getSchemaVersion() { return 1; }
    public AppOpsUpdate getUpdate() { return update; }

    /** Returns announcements active at {@code atMillis}; null matches all values of that filter. */
    public List<AppOpsAnnouncement> getAnnouncements(AppOpsAnnouncement.Type type, AppOpsAnnouncement.DisplayMode displayMode, long atMillis) {
        // Returns empty both when the announcements flag is off and when the whole app is
        // disabled, because isFeatureEnabled checks the app flag first.
        if (!isFeatureEnabled(Feature.ANNOUNCEMENTS)) return Collections.emptyList();
        List<AppOpsAnnouncement> result = new ArrayList<>();
        for (AppOpsAnnouncement item : announcementItems) {
            // A null filter is skipped rather than compared, so a null type with a given
            // displayMode keeps every active item of that mode, whatever its type.
            if ((type == null || type == item.getType())
                    && (displayMode == null || displayMode == item.getDisplayMode())
                    && item.activeAt(atMillis)) result.add(item);
        }
        return Collections.unmodifiableList(result);
    }

    /** The next start or end time after {@code afterMillis}, or 0 when none exists. */
    long nextAnnouncementBoundary(long afterMillis) {
        if (!isFeatureEnabled(Feature.ANNOUNCEMENTS)) return 0L;
        // Long.MAX_VALUE marks "nothing found"; e.g. afterMillis 1000 with items spanning 500–2000
        // and 1500–3000 yields min(2000, 1500, 3000) = 1500, and a time equal to afterMillis is
        // never returned.
        long next = Long.MAX_VALUE;
        for (AppOpsAnnouncement item : announcementItems) {
            if (item.getStartsAtMillis() > afterMillis) next = Math.min(next, item.getStartsAtMillis());
            if (item.getEndsAtMillis() > afterMillis) next = Math.min(next, item.getEndsAtMillis());
        }
        // 0 is returned both when no boundary lies ahead and when the feature is off, so callers
        // should treat 0 as nothing to schedule.
        return next == Long.MAX_VALUE ? 0L : next;
    }

    public boolean isFeatureEnabled(Feature feature) {
        // The app-level switch overrides every per-feature flag.
        if (!enabled) return false;
        switch (feature) {
            case ADS:
                return ads;
            case UPDATES:
                return updates;
            case ANNOUNCEMENTS:
                return announcements;
            default:
                return false;
        }
    }

    /** Returns only usable slots; disabled slots are treated as absent. */
    public Slot getSlot(String slotKey) {
        // A disabled app, an unknown key and a disabled slot all yield null, so callers cannot
        // tell them apart here; getSlotStatus gives the reason.
        Slot slot = enabled ? slots.get(slotKey) : null;
        return slot != null && slot.enabled ? slot : null;
    }

    /**
     * Checks run in priority order, so a disabled app reports APP_DISABLED even for an unknown
     * key, and an enabled slot with no entries reports EMPTY rather than READY.
     */
    public SlotStatus getSlotStatus(String slotKey) {
        if (!enabled) return SlotStatus.APP_DISABLED;
        Slot slot = slots.get(slotKey);
        if (slot == null) return SlotStatus.MISSING;
        if (!slot.enabled) return SlotStatus.DISABLED;
        return slot.entries.isEmpty() ? SlotStatus.EMPTY : SlotStatus.READY;
    }

    /**
     * Includes disabled slots and does not depend on the app flag; the view is read-only.
     */
    public Set<String> getSlotKeys() { return slots.keySet(); }

    public List<Entry> getEntries(String slotKey) {
        Slot slot = getSlot(slotKey);
        // Returns the slot's own read-only entry list, or an empty list when getSlot rejects the
        // slot.
        return slot == null ? Collections.emptyList() : slot.entries;
    }

    /**
     * These checks consult only managedAdSlots or the raw slot map, not the enabled flags, so
     * hasPageEntries can be true while getPageEntries returns an empty list.
     */
    public boolean hasPrimaryBanner() { return managedAdSlots.contains(PRIMARY_BANNER); }
    public boolean hasPrimaryRecommendation() { return managedAdSlots.contains(PRIMARY_RECOMMENDATION); }
    public boolean hasPageEntries() { return slots.containsKey(PAGE_ENTRIES); }
    public List<Entry> getPageEntries() { return getEntries(PAGE_ENTRIES); }

    /**
     * Visibility is not applied here; callers decide through Control.isVisible.
     */
    public Control getControl(String controlKey) { return enabled ? controls.get(controlKey) : null; }

    /** Returns the slot's ads active at {@code atMillis}; a null type matches all types. */
    public List<AppOpsAd> getAds(String slotKey, AppOpsAd.Type type, long atMillis) {
        if (!isFeatureEnabled(Feature.ADS)) return Collections.emptyList();
        List<AppOpsAd> result = new ArrayList<>();
        for (AppOpsAd ad : placements) {
            // The slot key must match exactly and case-sensitively, and each ad must also be
            // active at atMillis.
            if (ad.getSlotKey().equals(slotKey)
                    && (type == null || ad.getType() == type)
                    && ad.activeAt(atMillis)) result.add(ad);
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Same scan as nextAnnouncementBoundary, over ad placements, with the same 0 meaning.
     */
    long nextAdBoundary(long afterMillis) {
        if (!isFeatureEnabled(Feature.ADS)) return 0L;
        long next = Long.MAX_VALUE;
        for (AppOpsAd ad : placements) {
            if (ad.getStartsAtMillis() > afterMillis) next = Math.min(next, ad.getStartsAtMillis());
            if (ad.getEndsAtMillis() > afterMillis) next = Math.min(next, ad.getEndsAtMillis());
        }
        return next == Long.MAX_VALUE ? 0L : next;
    }

    public static final class Slot {
        private final String slotKey; private final boolean enabled; private final Layout layout;
        private final int columns; private final long order; private final List<Entry> entries;
        private final int rejectedActionCount;
        /**
         * The entry list is wrapped read-only.
         */
        Slot(String key, boolean enabled, Layout layout, int cols, long order, List<Entry> entries, int rejectedActionCount) { slotKey=key; this.enabled=enabled; this.layout=layout; columns=cols; this.order=order; this.entries=Collections.unmodifiableList(entries); this.rejectedActionCount = rejectedActionCount; }
        public String getSlotKey() { return slotKey; } public Layout getLayout() { return layout; }
        public int getColumns() { return columns; } public long getOrder() { return order; }
        public List<Entry> getEntries() { return entries; }
        public int getRejectedActionCount() { return rejectedActionCount; }
    }
    public static final class Entry {
        private final String id,title,description,icon; private final long order; private final AppOpsAction action;
        Entry(String id, String title, String description, String icon, long order, AppOpsAction action) { this.id=id; this.title=title; this.description=description; this.icon=icon; this.order=order; this.action=action; }
        public String getId() { return id; } public String getTitle() { return title; }
        public String getDescription() { return description; } public String getIcon() { return icon; }
        public long getOrder() { return order; } public AppOpsAction getAction() { return action; }
    }
    public static final class Control {
        private final Visibility visibility; private final String title; private final AppOpsAction action;
        Control(Visibility visibility, String title, AppOpsAction action) { this.visibility=visibility; this.title=title; this.action=action; }
        public Visibility getVisibility() { return visibility; }
        /**
         * SHOW gives true and HIDE gives false; DEFAULT falls back to the caller's built-in
         * default.
         */
        public boolean isVisible(boolean compiledDefault) { return visibility==Visibility.SHOW || (visibility==Visibility.DEFAULT && compiledDefault); }
        public String getTitle() { return title; } public AppOpsAction getAction() { return action; }
    }
}
