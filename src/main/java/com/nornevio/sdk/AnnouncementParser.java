/*
 * Turns the announcement JSON config into an immutable list of validated announcements, sorted by
 * descending priority and then by id. read checks the root's version and enabled flag, walks the
 * items array, and hands each object to readOne. readOne returns null for any item that fails
 * validation. Repeat ids are dropped, keeping the first. Field reading and bounds are delegated to
 * ConfigParser, and action parsing uses the supplied options.
 */
package com.nornevio.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates and sanitizes the announcement config.
 */
final class AnnouncementParser {
    private AnnouncementParser() {}

    static List<AppOpsAnnouncement> read(JsonElement config, AppOpsOptions options) {
        JsonObject root = ConfigParser.object(config);
        // Anything but version 1 with enabled true disables every announcement. A missing version
        // reads as -1 and a missing enabled flag as false.
        if (root == null || ConfigParser.integer(root.get("version"), -1L) != 1L
                || !ConfigParser.booleanValue(root.get("enabled"), false)) {
            return Collections.emptyList();
        }
        JsonElement itemsValue = root.get("items");
        if (itemsValue == null || !itemsValue.isJsonArray()) {
            return Collections.emptyList();
        }

        List<AppOpsAnnouncement> items = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (JsonElement value : itemsValue.getAsJsonArray()) {
            // The cap counts accepted items, so rejected, non-object or duplicate entries don't
            // use up the 50 slots.
            if (items.size() >= 50) break;
            JsonObject raw = ConfigParser.object(value);
            if (raw == null) continue;
            AppOpsAnnouncement item = readOne(raw, options);
            // ids.add returns false for a repeat id, so only the first valid item with a given id
            // is kept.
            if (item != null && ids.add(item.getId())) {
                items.add(item);
            }
        }
        // Example: items (5, "b"), (5, "a") and (9, "c") sort to c, a, b.
        items.sort(Comparator.comparingInt(AppOpsAnnouncement::getPriority).reversed()
                .thenComparing(AppOpsAnnouncement::getId));
        return Collections.unmodifiableList(items);
    }

    private static AppOpsAnnouncement readOne(JsonObject raw, AppOpsOptions options) {
        String id = ConfigParser.text(raw.get("id"), 64);
        long revision = ConfigParser.integer(raw.get("contentRevision"), 0L);
        String title = ConfigParser.text(raw.get("title"), 80);
        String content = ConfigParser.text(raw.get("content"), 3000);
        Long startsAt = ConfigParser.utcMillis(ConfigParser.text(raw.get("startsAt"), 32));
        Long endsAt = ConfigParser.utcMillis(ConfigParser.text(raw.get("endsAt"), 32));
        AppOpsAnnouncement.Type type = type(ConfigParser.text(raw.get("type"), 20));
        String displayModeValue = ConfigParser.text(raw.get("displayMode"), 20);
        AppOpsAnnouncement.DisplayMode mode =
                "dialog".equals(displayModeValue)
                        ? AppOpsAnnouncement.DisplayMode.DIALOG
                        : ("notice_bar".equals(displayModeValue)
                        ? AppOpsAnnouncement.DisplayMode.NOTICE_BAR : null);
        // Reject the item in any of these cases: the id fails key validation, the revision is
        // below 1, a required text or timestamp is missing, startsAt is not strictly before
        // endsAt, or the type or display mode is unrecognised.
        if (!AppOpsOptions.validKey(id) || revision < 1 || title == null || content == null
                || startsAt == null || endsAt == null || startsAt >= endsAt
                || type == null || mode == null) {
            return null;
        }
        // A missing enabled flag means enabled. When the flag is present, only true keeps the
        // item.
        if (raw.has("enabled") && !ConfigParser.booleanValue(raw.get("enabled"), false)) {
            return null;
        }
        // Dialogs are always dismissible. Notice bars default to dismissible unless the item sets
        // false.
        boolean dismissible = mode == AppOpsAnnouncement.DisplayMode.DIALOG
                || ConfigParser.booleanValue(raw.get("dismissible"), true);
        JsonObject frequencyObject = ConfigParser.object(raw.get("frequency"));
        String frequencyValue = frequencyObject == null ? null : ConfigParser.text(frequencyObject.get("mode"), 24);
        // page_entry is honoured only for notice bars. A dialog asking for it, and any unknown or
        // missing mode, falls back to once per revision.
        AppOpsAnnouncement.Frequency frequency = "daily".equals(frequencyValue)
                ? AppOpsAnnouncement.Frequency.DAILY
                : ("page_entry".equals(frequencyValue)
                && mode == AppOpsAnnouncement.DisplayMode.NOTICE_BAR
                ? AppOpsAnnouncement.Frequency.PAGE_ENTRY
                : AppOpsAnnouncement.Frequency.ONCE_PER_REVISION);
        AppOpsAction action = ConfigParser.action(raw.get("action"), options);
        // Priority is capped at 999 before narrowing to int, and a missing value gives 0.
        int priority = (int) Math.min(ConfigParser.integer(raw.get("priority"), 0L), 999L);
        // Button text is read only when an action parsed, so an announcement without an action
        // never carries one.
        return new AppOpsAnnouncement(id, revision, type, mode, title, content, priority,
                startsAt, endsAt, dismissible, frequency, action,
                action == null ? null : ConfigParser.text(raw.get("buttonText"), 32));
    }

    private static AppOpsAnnouncement.Type type(String value) {
        if (value == null) {
            return null;
        }
        // Names must match exactly. Any other value makes readOne reject the item.
        switch (value) {
            case "general": return AppOpsAnnouncement.Type.GENERAL;
            case "maintenance": return AppOpsAnnouncement.Type.MAINTENANCE;
            case "activity": return AppOpsAnnouncement.Type.ACTIVITY;
            default: return null;
        }
    }
}
