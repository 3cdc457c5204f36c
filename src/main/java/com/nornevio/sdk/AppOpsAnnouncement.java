/*
 * Holds one parsed announcement as an immutable value: id, content revision, type, display mode,
 * text, priority, display window, dismissibility, show frequency, and an optional action with its
 * button text. Its frequency and revision drive the show ledger, and activeAt gives the window
 * test the ledger applies before any frequency rule.
 */
package com.nornevio.sdk;

/**
 * One client-ready notice.
 */
public final class AppOpsAnnouncement {
    public enum Type { GENERAL, MAINTENANCE, ACTIVITY }
    public enum DisplayMode { NOTICE_BAR, DIALOG }
    public enum Frequency { PAGE_ENTRY, ONCE_PER_REVISION, DAILY }

    private final String id;
    /**
     * Parsed items have revisions of at least 1. A higher value makes a once-per-revision notice
     * eligible to show again and unread again.
     */
    private final long contentRevision;
    private final Type type;
    private final DisplayMode displayMode;
    private final String title;
    private final String content;
    private final int priority;
    private final long startsAt;
    private final long endsAt;
    private final boolean dismissible;
    private final Frequency frequency;
    private final AppOpsAction action;
    /**
     * The parser sets this only when an action is present.
     */
    private final String buttonText;

    AppOpsAnnouncement(String id, long contentRevision, Type type, DisplayMode displayMode,
                       String title, String content, int priority, long startsAt, long endsAt,
                       boolean dismissible, Frequency frequency, AppOpsAction action,
                       String buttonText) {
        this.id = id;
        this.contentRevision = contentRevision;
        this.type = type;
        this.displayMode = displayMode;
        this.title = title;
        this.content = content;
        this.priority = priority;
        this.startsAt = startsAt;
        this.endsAt = endsAt;
        this.dismissible = dismissible;
        this.frequency = frequency;
        this.action = action;
        this.buttonText = buttonText;
    }

    public String getId() { return id; }
    public long getContentRevision() { return contentRevision; }
    public Type getType() { return type; }
    public DisplayMode getDisplayMode() { return displayMode; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public int getPriority() { return priority; }
    public long getStartsAtMillis() { return startsAt; }
    public long getEndsAtMillis() { return endsAt; }
    public boolean isDismissible() { return dismissible; }
    public Frequency getFrequency() { return frequency; }
    public AppOpsAction getAction() { return action; }
    public String getButtonText() { return buttonText; }

    /**
     * The window is half-open, from startsAt inclusive to endsAt exclusive, so an item ending at T
     * is already inactive at T.
     */
    boolean activeAt(long nowMillis) {
        return startsAt <= nowMillis && nowMillis < endsAt;
    }
}
