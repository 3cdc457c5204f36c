/*
 * Turns a configuration JSON string into an AppOpsConfig, accepting only a narrow schema.
 * readDocument enforces the size limit and strict single-object syntax. parse then checks the
 * required header fields and the app identity against the caller's options and package, and reads
 * optional UI slots and controls. It hands ads, update and announcements to their own parsers. Bad
 * optional parts are skipped or given defaults, while a bad required field throws ConfigException
 * with a Failure reason; the helpers object, text, integer and booleanValue return null or a
 * fallback instead of throwing.
 */
package com.nornevio.sdk;

import com.nornevio.sdk.AppOpsClient.Failure;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class ConfigParser {
  /**
   * Size limit shared with HttpConfigTransport, which applies it to received bytes; here it is
   * applied to json.length().
   */
  static final int MAX_BYTES = 512 * 1024;

  /**
   * An entry whose icon is missing or not listed here is given "info" instead.
   */
  private static final List<String> ICONS = Arrays.asList(
      "group", "link", "gift", "app", "info", "download", "help", "message");

  private ConfigParser() {}

  static AppOpsConfig parse(String json, AppOpsOptions options, String packageName) {
    return parse(readDocument(json), options, packageName);
  }

  /**
   * Null, empty, oversize or syntactically bad input fails with a format or size reason, but
   * well-formed JSON whose top level is not an object, such as [] or 42, fails with SCHEMA.
   */
  static JsonObject readDocument(String json) {
    if (json == null) {
      throw new ConfigException(Failure.JSON_FORMAT);
    }
    if (json.length() > MAX_BYTES) {
      throw new ConfigException(Failure.RESPONSE_TOO_LARGE);
    }
    final JsonElement parsed;
    try (JsonReader reader = new JsonReader(new StringReader(json))) {
      // Strict mode rejects lenient extensions such as comments, unquoted names or single-quoted
      // strings.
      reader.setStrictness(Strictness.STRICT);
      // Empty or whitespace-only input reaches END_DOCUMENT at once and is reported as JSON_FORMAT
      // here.
      if (reader.peek() == JsonToken.END_DOCUMENT) {
        throw new ConfigException(Failure.JSON_FORMAT);
      }
      parsed = JsonParser.parseReader(reader);
      // A second peek after the value catches trailing content, so input like {}{} is rejected
      // rather than cut down to its first value.
      if (reader.peek() != JsonToken.END_DOCUMENT) {
        throw new ConfigException(Failure.JSON_FORMAT);
      }
    } catch (IOException | JsonParseException error) {
      throw new ConfigException(Failure.JSON_FORMAT);
    }
    final JsonObject document = object(parsed);
    if (document == null) {
      throw invalid();
    }
    return document;
  }

  /**
   * Checks run in a fixed order: schema first, so a broken document reports SCHEMA even if its app
   * key also mismatches, then identity, then the required flags, then the optional UI.
   */
  static AppOpsConfig parse(
      JsonObject root, AppOpsOptions options, String androidPackageName) {

    final String appKey = text(root.get("appKey"), 64);
    final long revision = integer(root.get("revision"), -1);
    final String publishedAt = text(root.get("publishedAt"), 32);
    final JsonObject app = object(root.get("app"));
    final JsonObject features = object(root.get("features"));
    // integer gives -1 for anything but a plain non-negative integer literal, so schemaVersion 1.0
    // or "1" fails like a missing field, and revision 0 or -3 ends up below 1.
    if (integer(root.get("schemaVersion"), -1) != 1L
        || appKey == null
        || revision < 1L
        || utcMillis(publishedAt) == null
        || app == null
        || features == null
        || !"android".equals(text(app.get("platform"), 16))
        || text(app.get("packageName"), 255) == null) {
      throw invalid();
    }
    // A mismatch of either the app key or the package reports APP_IDENTITY rather than SCHEMA.
    if (!options.appKey.equals(appKey)
        || !androidPackageName.equals(text(app.get("packageName"), 255))) {
      throw new ConfigException(Failure.APP_IDENTITY);
    }
    final String appName = text(app.get("name"), 80);
    if (appName == null) {
      throw invalid();
    }
    // Each flag must be a real JSON boolean; a missing flag or the string "true" throws SCHEMA.
    final boolean appEnabled = requiredBoolean(app, "enabled");
    final boolean adsFeature = requiredBoolean(features, "ads");
    final boolean updatesFeature = requiredBoolean(features, "updates");
    final boolean announcementsFeature = requiredBoolean(features, "announcements");

    final Map<String, AppOpsConfig.Slot> slots = new LinkedHashMap<>();
    final Map<String, AppOpsConfig.Control> controls = new LinkedHashMap<>();
    final JsonObject ui = object(root.get("ui"));
    // If the ui block is absent, not an object, or any version other than 1, slots and controls
    // stay empty instead of failing.
    if (ui != null && integer(ui.get("version"), -1) == 1L) {
      final JsonObject rawSlots = object(ui.get("slots"));
      if (rawSlots != null) {
        for (Map.Entry<String, JsonElement> item : rawSlots.entrySet()) {
          // The cap of 24 counts only accepted slots; the LinkedHashMap keeps them in document
          // order.
          if (slots.size() >= 24) {
            break;
          }
          final String key = item.getKey();
          final JsonObject slot = object(item.getValue());
          if (!AppOpsOptions.validKey(key) || slot == null) {
            continue;
          }
          slots.put(key, slot(key, slot, options));
        }
      }
      final JsonObject rawControls = object(ui.get("controls"));
      if (rawControls != null) {
        // Controls are looked up only by the keys declared in options.controls and stored in that
        // order; other keys in the document are ignored.
        for (String key : options.controls) {
          final JsonObject control = object(rawControls.get(key));
          if (control != null) {
            controls.put(key, control(control, options));
          }
        }
      }
    }

    return new AppOpsConfig(
        appKey,
        revision,
        publishedAt,
        appName,
        androidPackageName,
        appEnabled,
        adsFeature,
        updatesFeature,
        announcementsFeature,
        slots,
        controls,
        AdParser.read(root.get("ads"), options),
        AppOpsUpdate.parse(root.get("update")),
        AnnouncementParser.read(root.get("announcements"), options),
        AdParser.managedSlots(root.get("ads")));
  }

  /**
   * Builds one slot while tolerating bad parts; of the dropped entries, only those with unusable
   * actions are counted in unsupported.
   */
  private static AppOpsConfig.Slot slot(
      String key, JsonObject object, AppOpsOptions options) {

    final String rawLayout = text(object.get("layout"), 20);
    // Any layout other than grid or horizontal, including a missing one, selects LIST.
    final AppOpsConfig.Layout layout = "grid".equals(rawLayout)
        ? AppOpsConfig.Layout.GRID
        : "horizontal".equals(rawLayout) ? AppOpsConfig.Layout.HORIZONTAL
            : AppOpsConfig.Layout.LIST;
    final long rawColumns = integer(object.get("columns"), 3);
    // A grid keeps columns 2, 3 or 4 and gets 3 for 5, 1 or a non-integer; list and horizontal
    // slots always get 1.
    final int columns = layout != AppOpsConfig.Layout.GRID
        ? 1
        : rawColumns >= 2L && rawColumns <= 4L ? (int) rawColumns : 3;
    final List<AppOpsConfig.Entry> entries = new ArrayList<>();
    final Set<String> seen = new HashSet<>();
    int unsupported = 0;
    final JsonElement rawEntries = object.get("entries");
    if (rawEntries instanceof JsonArray) {
      for (JsonElement item : rawEntries.getAsJsonArray()) {
        // The loop stops after 20 accepted entries, so later items are neither examined nor
        // counted as unsupported.
        if (entries.size() >= 20) {
          break;
        }
        final JsonObject entry = object(item);
        // An entry is used only when visible is the boolean true.
        if (entry == null
            || !booleanValue(entry.get("visible"), false)) {
          continue;
        }
        final String id = text(entry.get("id"), 64);
        final String title = text(entry.get("title"), 60);
        // Entries failing the id, title or duplicate checks are skipped without raising
        // unsupported.
        if (!AppOpsOptions.validKey(id)
            || title == null
            || seen.contains(id)) {
          continue;
        }
        final AppOpsAction action = action(entry.get("action"), options);
        // The id is not added to seen on this path, so a later entry with the same id can still be
        // accepted.
        if (action == null) {
          unsupported += 1;
          continue;
        }
        seen.add(id);
        String icon = text(entry.get("icon"), 24);
        // A null icon also fails contains, so a missing icon becomes info too.
        if (!ICONS.contains(icon)) {
          icon = "info";
        }
        entries.add(new AppOpsConfig.Entry(
            id,
            title,
            text(entry.get("description"), 120),
            icon,
            integer(entry.get("order"), 0),
            action));
      }
    }
    // Ties on order are broken by id; entries without an order get 0, so orders 5, missing, 5 with
    // ids b, c, a come out as c, a, b.
    entries.sort(Comparator
        .comparingLong(AppOpsConfig.Entry::getOrder)
        .thenComparing(AppOpsConfig.Entry::getId));
    // The slot's enabled flag is false unless the document has the boolean true.
    return new AppOpsConfig.Slot(
        key,
        booleanValue(object.get("enabled"), false),
        layout,
        columns,
        integer(object.get("order"), 0),
        entries,
        unsupported);
  }

  /**
   * Visibility other than show or hide becomes DEFAULT; title and action may be null when absent
   * or invalid.
   */
  private static AppOpsConfig.Control control(
      JsonObject object, AppOpsOptions options) {

    final String value = text(object.get("visibility"), 16);
    final AppOpsConfig.Visibility visibility = "show".equals(value)
        ? AppOpsConfig.Visibility.SHOW
        : "hide".equals(value)
            ? AppOpsConfig.Visibility.HIDE : AppOpsConfig.Visibility.DEFAULT;
    return new AppOpsConfig.Control(
        visibility,
        text(object.get("title"), 60),
        action(object.get("action"), options));
  }

  /**
   * Returns null rather than throwing for a missing, unknown or invalid action, and each case
   * applies its own length limits through text.
   */
  static AppOpsAction action(JsonElement value, AppOpsOptions options) {
    final JsonObject object = object(value);
    if (object == null) {
      return null;
    }
    final String type = text(object.get("type"), 24);
    if (type == null) {
      return null;
    }
    switch (type) {
      case "open_internal":
        final String route = text(object.get("routeId"), 64);
        // Only routes registered in options.routes are accepted.
        return options.routes.contains(route)
            ? new AppOpsAction.OpenInternal(route) : null;
      case "open_url":
        final String url = https(object.get("url"));
        return url == null ? null : new AppOpsAction.OpenUrl(url);
      case "join_qq_group":
        final String group = text(object.get("groupNumber"), 12);
        // The number must be 5 to 12 digits with a non-zero first digit: 10000 passes, while 01234
        // and 1234 do not.
        return group != null && group.matches("[1-9][0-9]{4,11}")
            ? new AppOpsAction.JoinQqGroup(group) : null;
      case "copy_text":
        final String copyText = text(object.get("text"), 400);
        return copyText == null ? null : new AppOpsAction.CopyText(copyText);
      case "show_qr":
        final String title = text(object.get("title"), 60);
        final String description = text(object.get("description"), 160);
        final String image = https(object.get("imageUrl"));
        // Title, description and image are required; copyText and hint may be null.
        if (title == null || description == null || image == null) {
          return null;
        }
        return new AppOpsAction.ShowQr(
            title,
            description,
            image,
            text(object.get("copyText"), 400),
            text(object.get("hint"), 160));
      default:
        return null;
    }
  }

  /**
   * Gives the ASCII form of the URL only when AppOpsOptions.webUri accepts it and its scheme is
   * https in any letter case; an IllegalArgumentException from parsing gives null.
   */
  static String https(JsonElement value) {
    try {
      final URI uri = AppOpsOptions.webUri(text(value, 1024));
      return "https".equalsIgnoreCase(uri.getScheme())
          ? uri.toASCIIString() : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  /**
   * Deep comparison driven by an explicit stack instead of recursion. Objects match when their key
   * sets are equal regardless of order, and arrays when they have the same length and
   * pairwise-equal items.
   */
  static boolean sameDocument(JsonObject first, JsonObject second) {
    final ArrayDeque<JsonElement[]> pending = new ArrayDeque<>();
    pending.push(new JsonElement[] { first, second });
    while (!pending.isEmpty()) {
      final JsonElement[] pair = pending.pop();
      final JsonElement left = pair[0];
      final JsonElement right = pair[1];
      if (left.isJsonObject() && right.isJsonObject()) {
        final JsonObject leftObject = left.getAsJsonObject();
        final JsonObject rightObject = right.getAsJsonObject();
        if (!leftObject.keySet().equals(rightObject.keySet())) {
          return false;
        }
        for (String key : leftObject.keySet()) {
          pending.push(new JsonElement[] { leftObject.get(key), rightObject.get(key) });
        }
      } else if (left.isJsonArray() && right.isJsonArray()) {
        final JsonArray leftArray = left.getAsJsonArray();
        final JsonArray rightArray = right.getAsJsonArray();
        if (leftArray.size() != rightArray.size()) {
          return false;
        }
        for (int i = 0; i < leftArray.size(); i++) {
          pending.push(new JsonElement[] { leftArray.get(i), rightArray.get(i) });
        }
      } else if (!left.equals(right)
          || (left.isJsonPrimitive()
              && left.getAsJsonPrimitive().isNumber()
              && !left.getAsString().equals(right.getAsString()))) {
        return false;
      }
    }
    return true;
  }

  static JsonObject object(JsonElement value) {
    return value instanceof JsonObject ? (JsonObject) value : null;
  }

  /**
   * Only JSON strings pass; other kinds, strings longer than maximum and whitespace-only strings
   * give null, and accepted text is returned untrimmed.
   */
  static String text(JsonElement value, int maximum) {
    if (value == null
        || !value.isJsonPrimitive()
        || !value.getAsJsonPrimitive().isString()) {
      return null;
    }
    final String text = value.getAsString();
    return text.length() > maximum || text.trim().isEmpty() ? null : text;
  }

  /**
   * Yields fallback unless the number's text is a plain decimal integer with no sign, fraction,
   * exponent or leading zero, e.g. -1, 2.0, 1e3 and 007 all fall back.
   */
  static long integer(JsonElement value, long fallback) {
    if (value == null
        || !value.isJsonPrimitive()
        || !value.getAsJsonPrimitive().isNumber()) {
      return fallback;
    }
    final String text = value.getAsString();
    // The 16-digit cap keeps Long.parseLong below Long.MAX_VALUE, so it cannot overflow.
    if (!text.matches("0|[1-9][0-9]{0,15}")) {
      return fallback;
    }
    final long result = Long.parseLong(text);
    return result <= 9_007_199_254_740_991L ? result : fallback;
  }

  /**
   * The string "true" or the number 1 gives fallback; only a JSON boolean is read.
   */
  static boolean booleanValue(JsonElement value, boolean fallback) {
    return value != null
        && value.isJsonPrimitive()
        && value.getAsJsonPrimitive().isBoolean()
        ? value.getAsBoolean() : fallback;
  }

  private static boolean requiredBoolean(JsonObject object, String key) {
    final JsonElement value = object.get(key);
    if (value == null
        || !value.isJsonPrimitive()
        || !value.getAsJsonPrimitive().isBoolean()) {
      throw invalid();
    }
    return value.getAsBoolean();
  }

  /**
   * Accepts only UTC timestamps ending in Z, with seconds or milliseconds; other offsets or
   * precisions return null.
   */
  static Long utcMillis(String value) {
    if (value == null
        || !value.matches(
            "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
                + "(\\.[0-9]{3})?Z")) {
      return null;
    }
    // A matching value is 20 characters, or 24 with milliseconds, which selects the pattern. A new
    // format is built per call because SimpleDateFormat holds mutable state.
    final SimpleDateFormat format = new SimpleDateFormat(
        value.length() == 24
            ? "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
            : "yyyy-MM-dd'T'HH:mm:ss'Z'",
        Locale.ROOT);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    // Non-lenient parsing makes out-of-range fields that the regex lets through, such as month 13,
    // return null instead of rolling over.
    format.setLenient(false);
    final Date parsed = format.parse(value, new ParsePosition(0));
    return parsed == null ? null : parsed.getTime();
  }

  /**
   * Returns rather than throws so call sites can write throw invalid().
   */
  private static ConfigException invalid() {
    return new ConfigException(Failure.SCHEMA);
  }

  /**
   * Unchecked, so helpers can throw it freely; the message is the Failure name and reason keeps
   * the enum value.
   */
  static final class ConfigException extends IllegalArgumentException {
    final Failure reason;

    ConfigException(Failure reason) {
      super(reason.name());
      this.reason = reason;
    }
  }
}
