/*
 * Turns a versioned JSON config into ad placements. read accepts only a version 1 document that is
 * enabled. It validates each placement through readOne, drops duplicate ids and caps the list at
 * 50 accepted ads, then sorts by priority. managedSlots separately reports which of the two
 * primary slot keys the config lists as managed. Both methods return unmodifiable collections and
 * fall back to empty ones instead of failing on a malformed root.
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

final class AdParser {
    private static final String PRIMARY_BANNER = "appops.primary_banner";
    private static final String PRIMARY_RECOMMENDATION = "appops.primary_recommendation";
    private static final int MAX_PLACEMENTS = 50;

    private AdParser() {
    }

    /**
     * Only the two primary slot keys survive, so the result has at most two entries and any other
     * listed key is ignored.
     */
    static Set<String> managedSlots(JsonElement root) {
        JsonObject object = ConfigParser.object(root);
        if (object == null || ConfigParser.integer(object.get("version"), -1L) != 1L) return Collections.emptySet();
        JsonElement managed = object.get("managedSlots");
        if (managed == null || !managed.isJsonArray()) return Collections.emptySet();
        Set<String> slots = new HashSet<>();
        for (JsonElement slot : managed.getAsJsonArray()) {
            String key = ConfigParser.text(slot, 64);
            if (PRIMARY_BANNER.equals(key) || PRIMARY_RECOMMENDATION.equals(key)) slots.add(key);
        }
        return Collections.unmodifiableSet(slots);
    }

    static List<AppOpsAd> read(JsonElement root, AppOpsOptions options) {
        JsonObject object = ConfigParser.object(root);
        if (object == null || ConfigParser.integer(object.get("version"), -1L) != 1L
                || !ConfigParser.booleanValue(object.get("enabled"), false)) return Collections.emptyList();

        JsonElement array = object.get("placements");
        if (array == null || !array.isJsonArray()) return Collections.emptyList();

        List<AppOpsAd> ads = new ArrayList<>();
        Set<String> acceptedIds = new HashSet<>();
        for (JsonElement element : array.getAsJsonArray()) {
            // The cap counts accepted ads, not array elements, so rejected or duplicate placements
            // do not use up any of the 50.
            if (ads.size() == MAX_PLACEMENTS) break;
            JsonObject placement = ConfigParser.object(element);
            if (placement == null) continue;
            AppOpsAd ad = readOne(placement, options);
            // Set.add returns false for an id already seen, so the first placement with a given id
            // wins and later ones are dropped.
            if (ad != null && acceptedIds.add(ad.getId())) ads.add(ad);
        }
        // Highest priority comes first, with ties broken by ascending id; for example, priorities
        // 5, 9 and 5 with ids b, c and a come out as c, a, b.
        ads.sort(Comparator.comparingInt(AppOpsAd::getPriority).reversed()
                .thenComparing(AppOpsAd::getId));
        return Collections.unmodifiableList(ads);
    }

    private static AppOpsAd readOne(JsonObject ad, AppOpsOptions options) {
        String id = ConfigParser.text(ad.get("id"), 64);
        String adId = ConfigParser.text(ad.get("adId"), 64);
        String slotKey = ConfigParser.text(ad.get("slotKey"), 64);
        String title = ConfigParser.text(ad.get("title"), 80);
        String imageUrl = ConfigParser.https(ad.get("imageUrl"));
        String targetAppName = ConfigParser.text(ad.get("targetAppName"), 60);
        Long startsAt = ConfigParser.utcMillis(ConfigParser.text(ad.get("startsAt"), 32));
        Long endsAt = ConfigParser.utcMillis(ConfigParser.text(ad.get("endsAt"), 32));
        AppOpsAction action = ConfigParser.action(ad.get("action"), options);
        AppOpsAd.Type type = type(ConfigParser.text(ad.get("type"), 20));
        boolean imageOnly = type == AppOpsAd.Type.BANNER
                && ConfigParser.booleanValue(ad.get("imageOnly"), false);
        // These checks run after every field is read; a bad key, an unknown type, a missing date
        // or a start not strictly before the end rejects the whole placement with null.
        if (!AppOpsOptions.validKey(id) || !AppOpsOptions.validKey(adId)
                || !AppOpsOptions.validKey(slotKey) || type == null || startsAt == null
                || endsAt == null || startsAt >= endsAt) return null;
        // Image-only banners may omit title and action; every other ad needs both.
        if (!imageOnly && (title == null || action == null)) return null;

        boolean trustedIntegration = type == AppOpsAd.Type.BANNER
                && PRIMARY_BANNER.equals(slotKey);
        // Image-only banners outside the primary banner slot keep only URL actions.
        if (imageOnly && !trustedIntegration && action != null
                && !(action instanceof AppOpsAction.OpenUrl)) action = null;
        // A placement that has an enabled field is kept only when that field reads as true; a
        // placement without the field is kept.
        if (ad.has("enabled") && !ConfigParser.booleanValue(ad.get("enabled"), false)) return null;
        // Banners and cross promotions need an image URL; cross promotions also need a target app
        // name and an OpenUrl action.
        if ((type == AppOpsAd.Type.BANNER || type == AppOpsAd.Type.CROSS_PROMO)
                && imageUrl == null) return null;
        if (type == AppOpsAd.Type.CROSS_PROMO
                && (targetAppName == null || !(action instanceof AppOpsAction.OpenUrl))) return null;

        JsonObject frequency = ConfigParser.object(ad.get("frequency"));
        // Trusted primary banners default to an interval of 0 and others to 1, and any value
        // outside 1 to 30 falls back to that default. So intervalDays 45 gives 0 for a primary
        // banner and 1 elsewhere, while 7 is kept for both.
        int defaultInterval = trustedIntegration ? 0 : 1;
        long interval = frequency == null ? defaultInterval
                : ConfigParser.integer(frequency.get("intervalDays"), defaultInterval);
        if (interval < 1 || interval > 30) interval = defaultInterval;

        String badge = ConfigParser.text(ad.get("label"), 12);
        // Only the one accepted label text is kept; anything else, including a missing label,
        // becomes the default label.
        if (!"推广".equals(badge)) badge = "广告";
        // Priority is capped at 999.
        long priorityValue = ConfigParser.integer(ad.get("priority"), 0L);
        int priority = (int) Math.min(priorityValue, 999);
        return new AppOpsAd(
                id, adId, slotKey, type, title,
                ConfigParser.text(ad.get("description"), 160),
                imageUrl,
                ConfigParser.text(ad.get("buttonText"), 32),
                targetAppName,
                badge,
                priority,
                startsAt, endsAt, (int) interval, action, imageOnly);
    }

    /**
     * An unrecognised or missing type string maps to null, which readOne treats as invalid.
     */
    private static AppOpsAd.Type type(String value) {
        if (value == null) return null;
        switch (value) {
            case "banner": return AppOpsAd.Type.BANNER;
            case "card": return AppOpsAd.Type.CARD;
            case "popup": return AppOpsAd.Type.POPUP;
            case "cross_promo": return AppOpsAd.Type.CROSS_PROMO;
            default: return null;
        }
    }
}
