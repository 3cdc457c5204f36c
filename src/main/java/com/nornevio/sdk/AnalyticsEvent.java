/*
 * Models one queued analytics event and converts it to and from JSON. wire builds the form sent to
 * the server, and saved adds createdAt and attempts for local persistence. restore checks that
 * persisted form before rebuilding an event. Daily activity events reuse the same fields: resource
 * holds a hashed daily id and slot holds the calendar day.
 */
package com.nornevio.sdk;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

final class AnalyticsEvent {
    static final String IMPRESSION = "ad_impression";
    static final String AD_CLICK = "ad_click";
    static final String ENTRY_CLICK = "ui_entry_click";
    static final String APP_ACTIVE = "app_active";

    final String id;
    final String type;
    final long revision;
    final String resource;
    final String slot;
    final long createdAt;
    /**
     * This is the only mutable field, a retry counter; every other field is fixed at construction.
     */
    int attempts;

    AnalyticsEvent(String type, long revision, String resource, String slot, long createdAt) {
        // Each new event gets a random UUID, which restore later requires to be a canonical
        // version 4 id.
        this(UUID.randomUUID().toString(), type, revision, resource, slot, createdAt, 0);
    }

    static String dayAt(long time) {
        // A fresh formatter per call means no SimpleDateFormat, which is not thread-safe, is
        // shared between threads; days are counted in the Asia/Shanghai zone whatever the device
        // zone is.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(time));
    }

    static AnalyticsEvent active(String installation, String appKey, String day, long time) {
        try {
            // Hashing installation, app key and day means repeated activity by the same
            // installation and app on the same day yields the same dailyId.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    (installation + "\n" + appKey + "\n" + day).getBytes(StandardCharsets.UTF_8));
            StringBuilder id = new StringBuilder(64);
            // Each byte becomes two lowercase hex digits, high nibble first, so 0xA7 gives a7 and
            // the 32-byte digest gives the 64 characters that restore expects.
            for (byte value : hash) id.append(Character.forDigit((value & 0xff) >>> 4, 16))
                    .append(Character.forDigit(value & 0x0f, 16));
            return new AnalyticsEvent(APP_ACTIVE, 0, id.toString(), day, time);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private AnalyticsEvent(
            String id, String type, long revision, String resource,
            String slot, long createdAt, int attempts) {
        this.id = id;
        this.type = type;
        this.revision = revision;
        this.resource = resource;
        this.slot = slot;
        this.createdAt = createdAt;
        this.attempts = attempts;
    }

    JsonObject wire() {
        JsonObject object = new JsonObject();
        object.addProperty("eventId", id);
        object.addProperty("type", type);
        // Activity events carry day and dailyId and no revision.
        if (APP_ACTIVE.equals(type)) {
            object.addProperty("day", slot);
            object.addProperty("dailyId", resource);
            return object;
        }
        object.addProperty("revision", revision);
        // Entry clicks send slot and entry ids; impressions and ad clicks send only the placement
        // id.
        if (ENTRY_CLICK.equals(type)) {
            object.addProperty("slotKey", slot);
            object.addProperty("entryId", resource);
        } else object.addProperty("placementId", resource);
        return object;
    }

    JsonObject saved() {
        JsonObject object = wire();
        object.addProperty("createdAt", createdAt);
        object.addProperty("attempts", attempts);
        return object;
    }

    static AnalyticsEvent restore(JsonObject object) {
        // A missing field makes get return null and the chained call throw, which the caller
        // treats like any other invalid item.
        String id = object.get("eventId").getAsString();
        String type = object.get("type").getAsString();
        // UUID.fromString accepts non-canonical forms such as uppercase hex, so comparing its
        // string back to the input rejects them; an uppercase id parses but fails the equality
        // check.
        UUID parsed = UUID.fromString(id);
        if (!parsed.toString().equals(id) || parsed.version() != 4) {
            throw new IllegalArgumentException("Invalid queued event ID");
        }
        long timestamp = object.get("createdAt").getAsLong();
        int attempts = object.get("attempts").getAsInt();
        if (APP_ACTIVE.equals(type)) {
            String day = object.get("day").getAsString();
            String dailyId = object.get("dailyId").getAsString();
            // The stored day must match the day recomputed from createdAt, which ties the activity
            // to the time it was created.
            if (!day.equals(dayAt(timestamp)) || !dailyId.matches("[a-f0-9]{64}")) {
                throw new IllegalArgumentException("Invalid queued activity");
            }
            return new AnalyticsEvent(id, type, 0, dailyId, day, timestamp, attempts);
        }

        long revision = object.get("revision").getAsLong();
        boolean entry = ENTRY_CLICK.equals(type);
        String resource = object.get(entry ? "entryId" : "placementId").getAsString();
        String slot = entry ? object.get("slotKey").getAsString() : null;
        // Non-activity events need a positive revision and a valid resource key. Entry clicks also
        // need a valid slot key, and any other type must be an impression or an ad click.
        if (revision < 1 || !AppOpsOptions.validKey(resource)
                || (entry ? !AppOpsOptions.validKey(slot)
                : !IMPRESSION.equals(type) && !AD_CLICK.equals(type))) {
            throw new IllegalArgumentException("Invalid queued event");
        }
        return new AnalyticsEvent(id, type, revision, resource, slot, timestamp, attempts);
    }
}
