/*
 * Parses four independent JSON payloads into immutable collections: player ranks and player
 * activities keyed by UUID, a list of map markers, and category names mapped to zoom levels. Each
 * public method goes through parse for size and syntax checks, then applies an entry-count cap. It
 * collects valid entries while counting rejected ones, and individual bad entries are skipped. A
 * payload fails with PayloadValidationException only when it was nonempty, nothing valid survived
 * and at least one entry was rejected. There is no logging fallback here, so every failure reaches
 * the caller.
 */
package eu.callatec.atlas.parser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.callatec.atlas.model.OfficialMarkerInfo;
import eu.callatec.atlas.model.PlayerActivity;
import eu.callatec.atlas.model.PlayerRankInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class OfficialMapParser {
    private static final int MAX_PAYLOAD_BYTES = 4 * 1024 * 1024;
    private static final int MAX_PLAYER_RANKS = 10_000;
    private static final int MAX_PLAYER_ACTIVITIES = 10_000;
    private static final int MAX_MARKERS = 50_000;
    private static final int MAX_CATEGORIES = 1_024;
    /**
     * A double because marker coordinates stay fractional through boundedDouble.
     */
    private static final double MAX_WORLD_COORDINATE = 60_000_000.0D;

    private OfficialMapParser() {
    }

    public static Map<UUID, PlayerRankInfo> parsePlayerRanks(byte[] bytes) {
        JsonObject root = parseObject(bytes, "player ranks");
        // The cap counts top-level keys before any entry is examined.
        if (root.size() > MAX_PLAYER_RANKS) {
            throw new PayloadValidationException("Official player-rank payload exceeds entry limit");
        }
        Map<UUID, PlayerRankInfo> ranks = new HashMap<>();
        int rejected = 0;
        // Each key must be a UUID and each value an object; prime and role are optional strings,
        // and veteran and agare default to false.
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            try {
                UUID uuid = parseUuid(entry.getKey());
                if (uuid == null || !entry.getValue().isJsonObject()) {
                    rejected++;
                    continue;
                }
                JsonObject value = entry.getValue().getAsJsonObject();
                // A dashed and a compact key for the same UUID map to one entry, and the later one
                // in iteration order replaces the earlier.
                ranks.put(uuid, new PlayerRankInfo(
                        nullableString(value, "prime", 64),
                        getBoolean(value, "veteran"),
                        nullableString(value, "role", 64),
                        getBoolean(value, "agare")));
            } catch (RuntimeException exception) {
                rejected++;
            }
        }
        // An empty object returns an empty map rather than throwing.
        if (root.size() > 0 && ranks.isEmpty() && rejected > 0) {
            throw new PayloadValidationException("Official player-rank payload contains no valid entries");
        }
        return Map.copyOf(ranks);
    }

    public static Map<UUID, PlayerActivity> parsePlayerActivities(byte[] bytes) {
        JsonObject root = parseObject(bytes, "player activities");
        if (root.size() > MAX_PLAYER_ACTIVITIES) {
            throw new PayloadValidationException("Official player-activity payload exceeds entry limit");
        }
        Map<UUID, PlayerActivity> activities = new HashMap<>();
        int validEntries = 0;
        int rejected = 0;
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            try {
                UUID uuid = parseUuid(entry.getKey());
                JsonElement value = entry.getValue();
                // Only a JSON string value is accepted; numbers, objects, arrays and null count as
                // rejected.
                if (uuid == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                    rejected++;
                    continue;
                }
                String activityId = boundedString(value.getAsString(), "player activity", 64);
                if (activityId.isBlank()) {
                    rejected++;
                    continue;
                }
                // Well-formed entries count as valid even when the activity id is unknown.
                validEntries++;
                // fromId yields an empty Optional for unknown ids, so such players are absent from
                // the map without the payload failing.
                PlayerActivity.fromId(activityId).ifPresent(activity -> activities.put(uuid, activity));
            } catch (RuntimeException exception) {
                rejected++;
            }
        }
        if (root.size() > 0 && validEntries == 0 && rejected > 0) {
            throw new PayloadValidationException("Official player-activity payload contains no valid entries");
        }
        return Map.copyOf(activities);
    }

    public static List<OfficialMarkerInfo> parseMarkers(byte[] bytes) {
        // Marker payloads are a top-level array, so this calls parse directly instead of
        // parseObject.
        JsonElement root = parse(bytes, "markers");
        if (!root.isJsonArray()) {
            throw new PayloadValidationException("Official marker payload must be an array");
        }
        if (root.getAsJsonArray().size() > MAX_MARKERS) {
            throw new PayloadValidationException("Official marker payload exceeds entry limit");
        }
        List<OfficialMarkerInfo> markers = new ArrayList<>();
        int rejected = 0;
        for (JsonElement element : root.getAsJsonArray()) {
            if (!element.isJsonObject()) {
                rejected++;
                continue;
            }
            try {
                JsonObject value = element.getAsJsonObject();
                // key is the only required field; name, world, category and icon default to empty
                // strings.
                String key = getString(value, "key", 256);
                if (key.isBlank()) {
                    rejected++;
                    continue;
                }
                // The first present, non-null key wins, so {"average": 4.5, "rating_avg": 3} gives
                // 4.5. With none present, -1.0 is used, which lies exactly on the lower bound
                // checked below and passes.
                double average = firstDouble(value, -1.0d, "avg", "average", "rating_avg");
                // Read from count, rating_count or ratings in that order, defaulting to 0; it must
                // be a whole number from 0 to 10,000,000.
                int count = boundedInteger(firstDouble(value, 0.0d, "count", "rating_count", "ratings"),
                        0, 10_000_000, "rating count");
                // x and z default to 0.0 and keep their fractions. An average outside -1.0..5.0 or
                // an out-of-range coordinate rejects just this marker.
                markers.add(new OfficialMarkerInfo(
                        getString(value, "name", 256),
                        getString(value, "world", 128),
                        boundedDouble(getDouble(value, "x", 0.0d), -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE, "x"),
                        boundedDouble(getDouble(value, "z", 0.0d), -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE, "z"),
                        getString(value, "category", 128),
                        key,
                        getString(value, "icon", 256),
                        getBoolean(value, "rateable"),
                        boundedDouble(average, -1.0d, 5.0d, "average rating"),
                        count));
            } catch (RuntimeException exception) {
                rejected++;
            }
        }
        if (root.getAsJsonArray().size() > 0 && markers.isEmpty() && rejected > 0) {
            throw new PayloadValidationException("Official marker payload contains no valid entries");
        }
        return List.copyOf(markers);
    }

    public static Map<String, Integer> parseCategoryZoom(byte[] bytes) {
        JsonObject root = parseObject(bytes, "category zoom");
        if (root.size() > MAX_CATEGORIES) {
            throw new PayloadValidationException("Official category payload exceeds entry limit");
        }
        Map<String, Integer> result = new HashMap<>();
        int rejected = 0;
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            try {
                String category = boundedString(entry.getKey(), "category", 128);
                // Only JSON number values are accepted; a string value or a blank key counts as
                // rejected.
                if (!category.isBlank() && entry.getValue().isJsonPrimitive()
                        && entry.getValue().getAsJsonPrimitive().isNumber()) {
                    // Zoom must be a whole number from -64 to 64, so 2.0 stores 2 while 2.5 or 65
                    // rejects the entry.
                    result.put(category, boundedInteger(entry.getValue().getAsDouble(), -64, 64, "category zoom"));
                } else {
                    rejected++;
                }
            } catch (RuntimeException exception) {
                rejected++;
            }
        }
        if (root.size() > 0 && result.isEmpty() && rejected > 0) {
            throw new PayloadValidationException("Official category payload contains no valid entries");
        }
        return Map.copyOf(result);
    }

    /**
     * Maps both absent and blank values to an empty string.
     */
    private static String getString(JsonObject object, String key, int maxLength) {
        String value = nullableString(object, key, maxLength);
        return value == null ? "" : value;
    }

    /**
     * Blank values become null, but other values are kept untrimmed; an over-long value throws,
     * which the calling loop counts as a rejection.
     */
    private static String nullableString(JsonObject object, String key, int maxLength) {
        if (!object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        String value = boundedString(object.get(key).getAsString(), key, maxLength);
        return value.isBlank() ? null : value;
    }

    private static boolean getBoolean(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() && object.get(key).getAsBoolean();
    }

    private static double getDouble(JsonObject object, String key, double fallback) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsDouble() : fallback;
    }

    /**
     * Tries keys in order and returns the first that is present and not JSON null; a present
     * non-numeric value throws rather than falling through to the next key.
     */
    private static double firstDouble(JsonObject object, double fallback, String... keys) {
        for (String key : keys) {
            if (object.has(key) && !object.get(key).isJsonNull()) {
                return object.get(key).getAsDouble();
            }
        }
        return fallback;
    }

    private static JsonObject parseObject(byte[] bytes, String kind) {
        JsonElement root = parse(bytes, kind);
        if (!root.isJsonObject()) {
            throw new PayloadValidationException("Official " + kind + " payload must be an object");
        }
        return root.getAsJsonObject();
    }

    /**
     * Size is checked on the raw bytes; syntax errors from Gson are wrapped with the payload kind
     * in the message.
     */
    private static JsonElement parse(byte[] bytes, String kind) {
        if (bytes == null || bytes.length == 0) {
            throw new PayloadValidationException("Official " + kind + " payload is empty");
        }
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new PayloadValidationException("Official " + kind + " payload exceeds size limit");
        }
        try {
            return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new PayloadValidationException("Official " + kind + " payload is malformed", exception);
        }
    }

    /**
     * Null maps to an empty string, and the length is checked without trimming.
     */
    private static String boundedString(String value, String field, int maxLength) {
        if (value == null) {
            return "";
        }
        if (value.length() > maxLength) {
            throw new PayloadValidationException("Official field exceeds limit: " + field);
        }
        return value;
    }

    /**
     * Finite, whole and within the inclusive range, so the int cast is exact.
     */
    private static int boundedInteger(double value, int minimum, int maximum, String field) {
        if (!Double.isFinite(value) || value != Math.rint(value) || value < minimum || value > maximum) {
            throw new PayloadValidationException("Official integer outside safe bounds: " + field);
        }
        return (int) value;
    }

    /**
     * Unlike boundedInteger, this allows fractions but still rejects NaN and infinities.
     */
    private static double boundedDouble(double value, double minimum, double maximum, String field) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new PayloadValidationException("Official number outside safe bounds: " + field);
        }
        return value;
    }

    /**
     * Returns null instead of throwing, so callers count a bad key as one rejection.
     */
    private static UUID parseUuid(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Accept both dashed UUIDs and the compact 32-hex-digit form.
            String normalized = value.contains("-") ? value :
                    value.replaceFirst("([0-9a-fA-F]{8})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{4})([0-9a-fA-F]{12})", "$1-$2-$3-$4-$5");
            return UUID.fromString(normalized);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
