/*
 * Fetches the configuration body with one GET request, bounding its size and total duration, and
 * returns it as strictly decoded UTF-8 text. Failures that callers classify arrive as
 * ResponseException with a Failure reason and, for bad statuses, the HTTP code.
 */
package com.nornevio.sdk;

import com.nornevio.sdk.AppOpsClient.Failure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class HttpConfigTransport implements AppOpsClient.Transport {
  private final URI endpoint;
  private final int timeoutMs;

  HttpConfigTransport(URI endpoint, int timeoutMs) {
    this.endpoint = endpoint;
    this.timeoutMs = timeoutMs;
  }

  @Override
  public String fetch() throws IOException {
    final long started = System.nanoTime();
    final HttpURLConnection connection =
        (HttpURLConnection) endpoint.toURL().openConnection();
    // Redirects are not followed, so a 3xx response fails below as HTTP_STATUS with its code.
    connection.setInstanceFollowRedirects(false);
    connection.setUseCaches(false);
    // These bound each connect and each blocking read; the loop adds an overall deadline counted
    // from started.
    connection.setConnectTimeout(timeoutMs);
    connection.setReadTimeout(timeoutMs);
    connection.setRequestProperty("Accept", "application/json");
    try {
      final int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
        throw new ResponseException(Failure.HTTP_STATUS, code, "Unexpected HTTP status");
      }
      // An unknown length reports -1 and passes here; the loop still enforces the limit while
      // reading.
      if (connection.getContentLengthLong() > ConfigParser.MAX_BYTES) {
        throw tooLarge();
      }
      try (InputStream input = connection.getInputStream();
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        final byte[] buffer = new byte[8192];
        while (true) {
          final int read = input.read(buffer);
          if (read == -1) {
            break;
          }
          // Checked before writing, so the buffer never grows past MAX_BYTES even without a
          // Content-Length header.
          if (output.size() + read > ConfigParser.MAX_BYTES) {
            throw tooLarge();
          }
          if (System.nanoTime() - started
              > TimeUnit.MILLISECONDS.toNanos(timeoutMs)) {
            throw new SocketTimeoutException();
          }
          output.write(buffer, 0, read);
        }
        // newDecoder reports malformed bytes instead of replacing them, so invalid UTF-8 raises
        // CharacterCodingException.
        return StandardCharsets.UTF_8.newDecoder()
            .decode(ByteBuffer.wrap(output.toByteArray()))
            .toString();
      }
    } catch (CharacterCodingException error) {
      throw new ResponseException(
          Failure.JSON_FORMAT, 0, "Configuration is not valid UTF-8");
    } finally {
      connection.disconnect();
    }
  }

  private static ResponseException tooLarge() {
    return new ResponseException(Failure.RESPONSE_TOO_LARGE, 0, "Configuration too large");
  }

  /**
   * Extends IOException to fit fetch's signature; status is 0 for failures other than HTTP status
   * errors.
   */
  static final class ResponseException extends IOException {
    final Failure reason;
    final int status;

    ResponseException(Failure reason, int status, String message) {
      super(message);
      this.reason = reason;
      this.status = status;
    }
  }
}
