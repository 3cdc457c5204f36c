/*
 * Describes the latest published build, built only through parse from a JSON object. parse reads
 * each field through ConfigParser helpers with length caps. It returns null instead of throwing
 * whenever a required field is missing, out of range, or inconsistent with the download type. A
 * null result therefore means "no usable update", and callers such as the update check treat it
 * that way.
 */
package com.nornevio.sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;

public final class AppOpsUpdate {
    public enum Level { NORMAL, IMPORTANT }
    public enum DownloadType { WEB_PAGE, DIRECT_APK }

    private final String latestVersionName; private final long latestVersionCode;
    private final String releaseNotes; private final Level level;
    private final boolean forceUpdate; private final long minSupportedVersionCode;
    private final DownloadType downloadType; private final String downloadUrl;
    private final String sha256; private final Long fileSizeBytes; private final String publishedAt;

    private AppOpsUpdate(String latestVersionName, long latestVersionCode, String releaseNotes, Level level,
                         boolean forceUpdate, long minSupportedVersionCode, DownloadType downloadType,
                         String downloadUrl, String sha256, Long fileSizeBytes, String publishedAt) {
        this.latestVersionName = latestVersionName; this.latestVersionCode = latestVersionCode;
        this.releaseNotes = releaseNotes; this.level = level; this.forceUpdate = forceUpdate;
        this.minSupportedVersionCode = minSupportedVersionCode; this.downloadType = downloadType;
        this.downloadUrl = downloadUrl; this.sha256 = sha256; this.fileSizeBytes = fileSizeBytes;
        this.publishedAt = publishedAt;
    }

    public String getLatestVersionName() { return latestVersionName; }
    public long getLatestVersionCode() { return latestVersionCode; }
    public String getReleaseNotes() { return releaseNotes; }
    public Level getLevel() { return level; }
    public boolean isForceUpdate() { return forceUpdate; }
    public long getMinSupportedVersionCode() { return minSupportedVersionCode; }
    public DownloadType getDownloadType() { return downloadType; }
    public String getDownloadUrl() { return downloadUrl; }
    public String getSha256() { return sha256; }
    public Long getFileSizeBytes() { return fileSizeBytes; }
    public String getPublishedAt() { return publishedAt; }

    /** Returns null when the update object is missing or malformed. */
    static AppOpsUpdate parse(JsonElement element) {
        JsonObject object = ConfigParser.object(element);
        // Only schema version 1 is accepted; a missing version counts as 0 and is rejected.
        if (object == null
                || ConfigParser.integer(object.get("version"), 0L) != 1L) return null;
        String versionName = ConfigParser.text(object.get("latestVersionName"), 64);
        long versionCode = ConfigParser.integer(object.get("latestVersionCode"), 0L);
        long minVersionCode = ConfigParser.integer(object.get("minSupportedVersionCode"), 0L);
        String levelText = ConfigParser.text(object.get("updateLevel"), 16);
        Level level = "normal".equals(levelText) ? Level.NORMAL : "important".equals(levelText) ? Level.IMPORTANT : null;
        String typeText = ConfigParser.text(object.get("downloadType"), 16);
        DownloadType type = "web_page".equals(typeText) ? DownloadType.WEB_PAGE
                : "direct_apk".equals(typeText) ? DownloadType.DIRECT_APK : null;
        String downloadUrl = ConfigParser.https(object.get("downloadUrl"));
        String publishedAt = ConfigParser.text(object.get("publishedAt"), 32);
        // Every bound must hold together; e.g. latestVersionCode 12 with minSupportedVersionCode
        // 15 is rejected because the minimum exceeds the latest. The latest code must also fit in
        // an int, and publishedAt must parse as a UTC time.
        if (versionName == null || versionCode < 1 || versionCode > Integer.MAX_VALUE
                || minVersionCode < 1 || minVersionCode > versionCode || level == null
                || type == null || downloadUrl == null || ConfigParser.utcMillis(publishedAt) == null) return null;
        String notesText = ConfigParser.text(object.get("releaseNotes"), 3000);
        // Release notes are optional, and an absent or rejected value becomes an empty string.
        String notes = notesText == null ? "" : notesText;

        String shaText = ConfigParser.text(object.get("sha256"), 64);
        JsonElement sizeElement = object.get("fileSizeBytes");
        // An absent or JSON-null size stays null; any other value goes through integer with
        // fallback 0, which the direct-APK check then rejects as below 1.
        Long fileSize = sizeElement == null || sizeElement.isJsonNull() ? null : ConfigParser.integer(sizeElement, 0L);
        String sha;
        if (type == DownloadType.DIRECT_APK) {
            // A direct APK needs exactly 64 hex characters, stored lowercased; the size is
            // optional, but when present it must be at least 1.
            if (shaText == null || !shaText.matches("[0-9a-fA-F]{64}") || fileSize != null && fileSize < 1) return null;
            sha = shaText.toLowerCase(Locale.ROOT);
        } else {
            // A web-page download must carry no sha256 element at all, checked on the raw element
            // so even a malformed hash string counts, and no size.
            JsonElement shaElement = object.get("sha256");
            if (shaElement != null && !shaElement.isJsonNull() || fileSize != null) return null;
            sha = null;
        }
        // forceUpdate defaults to false when absent.
        boolean force = ConfigParser.booleanValue(object.get("forceUpdate"), false);
        return new AppOpsUpdate(versionName, versionCode, notes, level, force,
                minVersionCode, type, downloadUrl, sha, fileSize, publishedAt);
    }
}
