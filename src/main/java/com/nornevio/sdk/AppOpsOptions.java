/*
 * Validates and freezes the SDK's runtime settings. The Builder checks the app key and base URL in
 * its constructor, and each setter rejects a bad value as soon as it is called, so build() only
 * copies. Route and control keys are copied into new read-only sets. endpoint then derives the
 * config URL, enforcing HTTPS except in one local debug case.
 */
package com.nornevio.sdk;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/** Immutable runtime options. */
public final class AppOpsOptions {
    /**
     * matches() needs the whole string: "app_" followed by exactly 32 lowercase hex digits.
     */
    static final Pattern APP_KEY = Pattern.compile("app_[a-f0-9]{32}");
    /**
     * Dot-separated segments, each starting with a lowercase letter followed by lowercase letters,
     * digits, "_" or "-"; "settings.dark_mode" passes, while "Settings" and "a..b" fail.
     */
    static final Pattern KEY = Pattern.compile("[a-z][a-z0-9_-]*(\\.[a-z][a-z0-9_-]*)*");

    final String appKey; final URI baseUrl; final long refreshIntervalMs; final int timeoutMs;
    final long cacheTtlMs; final boolean debugHttp; final Set<String> routes; final Set<String> controls;

    private AppOpsOptions(Builder b) { appKey=b.appKey; baseUrl=b.baseUrl; refreshIntervalMs=b.refreshIntervalMs; timeoutMs=b.timeoutMs; cacheTtlMs=b.cacheTtlMs; debugHttp=b.debugHttp; routes=Collections.unmodifiableSet(new HashSet<>(b.routes)); controls=Collections.unmodifiableSet(new HashSet<>(b.controls)); }

    URI endpoint(boolean debugBuild) {
        if (!"https".equalsIgnoreCase(baseUrl.getScheme())) {
            String host = baseUrl.getHost();
            // Plain http is allowed only when the caller reports a debug build,
            // allowLocalDebugHttp was set, and the host is one of the three local names listed.
            boolean localDebug = debugBuild && debugHttp && "http".equalsIgnoreCase(baseUrl.getScheme())
                    && ("10.0.2.2".equals(host) || "127.0.0.1".equals(host) || "localhost".equalsIgnoreCase(host));
            if (!localDebug) throw new IllegalArgumentException("AppOps requires HTTPS outside local debug builds");
        }
        // Trailing slashes are stripped first, so a base ending in "/base//" yields
        // "/base/appops/v1/<appKey>/config.json"; the app-key pattern keeps the key path-safe.
        String path = baseUrl.toASCIIString().replaceAll("/+$", "") + "/appops/v1/" + appKey + "/config.json";
        return URI.create(path);
    }

    static boolean validKey(String key) { return key != null && key.length() <= 64 && KEY.matcher(key).matches(); }

    static URI webUri(String value) {
        // The length cap is checked before parsing, and URI.create throws IllegalArgumentException
        // on malformed syntax.
        if (value == null || value.length() > 1024) throw new IllegalArgumentException("Invalid URL");
        URI uri = URI.create(value);
        // Reject missing hosts, user info, out-of-range ports and non-web schemes.
        if (uri.getHost() == null || uri.getRawUserInfo() != null || uri.getPort() > 65535
                || (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))) {
            throw new IllegalArgumentException("Invalid URL");
        }
        return uri;
    }

    public static final class Builder {
        private final String appKey;
        private final URI baseUrl;
        /**
         * Defaults are 6 hours, 5 seconds and 7 days, all within the ranges the setters enforce.
         */
        private long refreshIntervalMs = TimeUnit.HOURS.toMillis(6);
        private int timeoutMs = 5000;
        private long cacheTtlMs = TimeUnit.DAYS.toMillis(7);
        private boolean debugHttp;
        private final Set<String> routes = new HashSet<>();
        private final Set<String> controls = new HashSet<>();

        public Builder(String appKey, String baseUrl) {
            if (appKey == null || !APP_KEY.matcher(appKey).matches()) throw new IllegalArgumentException("Invalid AppOps appKey");
            this.appKey = appKey; this.baseUrl = webUri(baseUrl);
            // A query or fragment is rejected because endpoint appends path segments to the base's
            // string form.
            if (this.baseUrl.getRawQuery() != null || this.baseUrl.getRawFragment() != null) throw new IllegalArgumentException("Base URL cannot contain a query or fragment");
        }
        /**
         * Only a lower bound applies to the refresh interval.
         */
        public Builder refreshIntervalMillis(long value) { if (value < 60_000) throw new IllegalArgumentException("Refresh interval must be at least 60 seconds"); refreshIntervalMs=value; return this; }
        public Builder networkTimeoutMillis(int value) { if (value < 500 || value > 30_000) throw new IllegalArgumentException("Timeout must be 500–30000 ms"); timeoutMs=value; return this; }
        public Builder cacheTtlMillis(long value) { if (value < 1_000 || value > TimeUnit.DAYS.toMillis(30)) throw new IllegalArgumentException("Cache TTL must be 1 second–30 days"); cacheTtlMs=value; return this; }
        public Builder allowLocalDebugHttp(boolean enabled) { debugHttp=enabled; return this; }
        /**
         * Repeated keys collapse in the set.
         */
        public Builder allowRoute(String routeId) { if (!validKey(routeId)) throw new IllegalArgumentException("Invalid routeId"); routes.add(routeId); return this; }
        public Builder allowControl(String controlKey) { if (!validKey(controlKey)) throw new IllegalArgumentException("Invalid controlKey"); controls.add(controlKey); return this; }
        public AppOpsOptions build() { return new AppOpsOptions(this); }
    }
}
