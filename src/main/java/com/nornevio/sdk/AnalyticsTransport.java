/*
 * Posts a batch of analytics events as one JSON body to the events endpoint and maps the reply to
 * an AnalyticsResult. Temporary HTTP failures and malformed or oversized replies surface as
 * IOException, which AnalyticsReporter treats as a reason to retry. A well-formed reply becomes
 * SENT, PARTIAL or REJECTED.
 */
package com.nornevio.sdk;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class AnalyticsTransport implements AnalyticsReporter.Transport {
    private final URI endpoint;
    private final int timeout;

    AnalyticsTransport(URI configEndpoint, int timeoutMillis) {
        // URI.resolve replaces the last path segment, so a config endpoint ending in /v1/config
        // posts to /v1/events, and one ending in /v1/ also gives /v1/events.
        this.endpoint = configEndpoint.resolve("events");
        this.timeout = timeoutMillis;
    }

    @Override public AppOpsClient.AnalyticsResult send(List<AnalyticsEvent> events) throws IOException {
        JsonArray array = new JsonArray();
        for (AnalyticsEvent event : events) array.add(event.wire());
        JsonObject body = new JsonObject();
        body.add("events", array);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection connection = (HttpURLConnection) endpoint.toURL().openConnection();
        try {
            // Redirects are not followed, so a redirect status falls to the non-200 branch and
            // becomes REJECTED.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length streaming sends the known body size instead of buffering or chunking
            // the body.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            // Timeouts, rate limits and server errors throw, so the batch is retried with backoff
            // rather than dropped.
            if (status == 408 || status == 429 || status >= 500) {
                throw new IOException("Temporary analytics failure");
            }
            if (status != HttpURLConnection.HTTP_OK) return AppOpsClient.AnalyticsResult.REJECTED;
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[512];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Reading stops with an error once the body would pass 2048 bytes.
                    if (output.size() + read > 2_048) {
                        throw new IOException("Analytics response too large");
                    }
                    output.write(chunk, 0, read);
                }
                JsonArray results = JsonParser.parseString(new String(output.toByteArray(), StandardCharsets.UTF_8))
                        .getAsJsonObject()
                        .getAsJsonArray("results");
                // The server must answer one result per event, and accepted and duplicate both
                // count as delivered. For three events answered accepted, rejected and duplicate,
                // one rejection out of three gives PARTIAL.
                if (results.size() != events.size()) throw new IOException("Incomplete analytics response");
                int rejected = 0;
                for (var value : results) {
                    String result = value.getAsString();
                    if ("rejected".equals(result)) {
                        ++rejected;
                    } else if (!"accepted".equals(result) && !"duplicate".equals(result)) {
                        throw new IOException("Invalid analytics response");
                    }
                }
                if (rejected == 0) return AppOpsClient.AnalyticsResult.SENT;
                return rejected == events.size()
                        ? AppOpsClient.AnalyticsResult.REJECTED
                        : AppOpsClient.AnalyticsResult.PARTIAL;
            } catch (RuntimeException exception) {
                // Gson parse or type errors, including a missing results array, become
                // IOException, so they are retried too.
                throw new IOException("Invalid analytics response", exception);
            }
        } finally {
            connection.disconnect();
        }
    }
}
