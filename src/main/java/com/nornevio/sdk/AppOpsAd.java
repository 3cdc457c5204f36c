/*
 * Holds one ad as an immutable value: identifiers, slot, presentation text and image, priority,
 * display window in epoch milliseconds, repeat interval in days and an optional action. Besides
 * the getters, it offers two package-level checks. One tests whether a time falls in the window;
 * the other tests whether the ad is a primary-slot banner with a positive day interval.
 */
package com.nornevio.sdk;

public final class AppOpsAd {
    public enum Type { BANNER, CARD, POPUP, CROSS_PROMO }

    private final String id;
    private final String adId;
    private final String slotKey;
    private final Type type;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String buttonText;
    private final String targetAppName;
    private final String label;
    private final int priority;
    private final long startsAt;
    private final long endsAt;
    private final int intervalDays;
    private final AppOpsAction action;
    private final boolean imageOnly;

    AppOpsAd(String id, String adId, String slotKey, Type type, String title, String description,
             String imageUrl, String buttonText, String targetAppName, String label, int priority,
             long startsAt, long endsAt, int intervalDays, AppOpsAction action,
             boolean imageOnly) {
        this.id = id;
        this.adId = adId;
        this.slotKey = slotKey;
        this.type = type;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.buttonText = buttonText;
        this.targetAppName = targetAppName;
        this.label = label;
        this.priority = priority;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.intervalDays = intervalDays;
        this.action = action;
        this.imageOnly = imageOnly;
    }

    public String getId() { return id; }
    public String getAdId() { return adId; }
    public String getSlotKey() { return slotKey; }
    public Type getType() { return type; }
    public boolean isImageOnly() { return imageOnly; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getImageUrl() { return imageUrl; }
    public String getButtonText() { return buttonText; }
    public String getTargetAppName() { return targetAppName; }
    public String getLabel() { return label; }
    public int getPriority() { return priority; }
    public long getStartsAtMillis() { return startsAt; }
    public long getEndsAtMillis() { return endsAt; }
    public int getIntervalDays() { return intervalDays; }
    /**
     * All three conditions must hold. For example, a card in that slot, or a banner there with
     * intervalDays 0, returns false.
     */
    boolean isLimitedBanner() {
        return type == Type.BANNER && "appops.primary_banner".equals(slotKey)
                && intervalDays > 0;
    }
    public AppOpsAction getAction() { return action; }
    /**
     * The window is half-open: with startsAt 1000 and endsAt 2000, time 1000 is active and 2000 is
     * not.
     */
    boolean activeAt(long nowMillis) {
        return startsAt <= nowMillis && nowMillis < endsAt;
    }
}
