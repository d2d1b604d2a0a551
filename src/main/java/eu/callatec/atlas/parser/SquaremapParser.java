/*
 * Converts squaremap JSON payloads (root settings, per-world settings, marker layers and live
 * players) into model objects, rejecting anything oversized or out of range with
 * PayloadValidationException. Each public parse method first checks the raw byte length through
 * requirePayload, decodes UTF-8, parses with Gson and reads every field through bounded helpers
 * that throw on bad values. Malformed individual worlds, markers, layer metadata and players are
 * skipped, but a payload in which every entry fails is rejected as a whole. The only state shared
 * between calls is the set of unknown marker type names, which limits warnings to the first time a
 * type is recorded.
 */
package eu.callatec.atlas.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.model.CircleMarker;
import eu.callatec.atlas.model.EllipseMarker;
import eu.callatec.atlas.model.IconMarker;
import eu.callatec.atlas.model.MarkerLayer;
import eu.callatec.atlas.model.PlayerTrackerSettings;
import eu.callatec.atlas.model.PolygonMarker;
import eu.callatec.atlas.model.PolylineMarker;
import eu.callatec.atlas.model.RectangleMarker;
import eu.callatec.atlas.model.SquaremapMarker;
import eu.callatec.atlas.model.SquaremapPlayerSnapshot;
import eu.callatec.atlas.model.SquaremapRootSettings;
import eu.callatec.atlas.model.SquaremapWorldInfo;
import eu.callatec.atlas.model.SquaremapWorldSettings;
import eu.callatec.atlas.projection.SquaremapProjection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SquaremapParser {
    /**
     * 8 MiB, or 8,388,608 bytes, checked on the raw byte array before any decoding or parsing.
     */
    private static final int MAX_PAYLOAD_BYTES = 8 * 1024 * 1024;
    private static final int MAX_WORLDS = 64;
    private static final int MAX_LAYERS = 512;
    private static final int MAX_MARKERS_PER_LAYER = 10_000;
    private static final int MAX_TOTAL_MARKERS = 50_000;
    private static final int MAX_PLAYERS = 10_000;
    /**
     * Limit for a single polyline or polygon point list, not for a whole layer.
     */
    private static final int MAX_POINTS = 20_000;
    private static final int MAX_RECORDED_UNKNOWN_MARKER_TYPES = 128;
    /**
     * Bound for x and z coordinates; circle and ellipse radii use twice this value, 120,000,000.
     */
    private static final double MAX_WORLD_COORDINATE = 60_000_000.0D;
    /**
     * Allows 1 to 128 letters, digits, underscores, dots, colons and hyphens, so
     * "minecraft:overworld" passes. The pattern alone accepts "a..b", which is why every use also
     * rejects names containing "..".
     */
    private static final Pattern SAFE_WORLD_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,128}");
    /**
     * Static and shared by all parse calls for the life of the class; a concurrent key set lets
     * concurrent calls add names without external locking.
     */
    private static final Set<String> UNKNOWN_MARKER_TYPES = ConcurrentHashMap.newKeySet();
    /**
     * Removes any run from "<" to the next ">"; a lone "<" with no closing ">" is left in place.
     */
    private static final Pattern HTML_TAG_PATTERN = Pattern.compile("<[^>]+>");
    /**
     * Captures the inner text of a span whose class is sm-desc, with single or double quotes,
     * case-insensitively and across line breaks. The lazy group stops at the first "</span>", so a
     * nested span would cut the description short.
     */
    private static final Pattern DESCRIPTION_PATTERN = Pattern.compile(
        "<span\\s+class=[\\\"']sm-desc[\\\"'][^>]*>(.*?)</span>",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL
    );

    private SquaremapParser() {
    }

    public static SquaremapRootSettings parseRootSettings(byte[] bytes) {
        requirePayload(bytes, "root settings");
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        List<SquaremapWorldInfo> worlds = new ArrayList<>();
        JsonArray worldArray = root.getAsJsonArray("worlds");
        // A missing worlds array, an empty one or more than 64 entries fails the whole call before
        // any world is read.
        if (worldArray == null || worldArray.isEmpty() || worldArray.size() > MAX_WORLDS) {
            throw new PayloadValidationException("Invalid squaremap world count");
        }
        for (JsonElement element : worldArray) {
            try {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject world = element.getAsJsonObject();
                // A missing name defaults to "", which fails the one-character minimum of
                // SAFE_WORLD_ID, so that world is skipped. A name over 128 characters throws
                // inside the try and is skipped the same way.
                String worldName = getString(world, "name", "", 128);
                if (!SAFE_WORLD_ID.matcher(worldName).matches() || worldName.contains("..")) {
                    continue;
                }
                worlds.add(new SquaremapWorldInfo(
                    worldName,
                    getString(world, "display-name", worldName, 256),
                    getString(world, "icon", "", 256)
                ));
            } catch (RuntimeException ignored) {
                // A single malformed upstream world must not make the whole map unavailable.
            }
        }
        if (worlds.isEmpty()) {
            throw new PayloadValidationException("Squaremap contains no safe world identifiers");
        }
        // These lookups sit outside the per-world try, so a non-integral or out-of-range
        // tiles.size (for example 8 or 16.5) fails the whole call; absent keys fall back to the
        // projection default and the fixed title.
        int tileSize = root.has("tiles") && root.getAsJsonObject("tiles").has("size")
            ? boundedInteger(root.getAsJsonObject("tiles").get("size").getAsDouble(), 16, 1024, "tiles.size")
            : SquaremapProjection.DEFAULT_TILE_SIZE;
        String title = root.has("ui") && root.getAsJsonObject("ui").has("title")
            ? boundedString(root.getAsJsonObject("ui").get("title").getAsString(), "title", 256)
            : "Agonia SMP - Karta";
        return new SquaremapRootSettings(title, tileSize, List.copyOf(worlds));
    }

    public static SquaremapWorldSettings parseWorldSettings(String worldId, byte[] bytes) {
        requirePayload(bytes, "world settings");
        // The world id comes from the caller, not from the payload, and has to pass the same name
        // rule used for root settings.
        if (worldId == null || !SAFE_WORLD_ID.matcher(worldId).matches() || worldId.contains("..")) {
            throw new PayloadValidationException("Unsafe squaremap world identifier");
        }
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject spawn = root.getAsJsonObject("spawn");
        JsonObject zoom = root.getAsJsonObject("zoom");
        JsonObject tracker = root.getAsJsonObject("player_tracker");
        if (spawn == null || zoom == null || tracker == null) {
            throw new PayloadValidationException("Squaremap world settings are incomplete");
        }
        // Nameplates are optional; without them show_heads is false and heads_url falls back to
        // "".
        JsonObject nameplates = tracker == null ? null : tracker.getAsJsonObject("nameplates");
        // boundedCoordinate rounds half up after the bounds check, so 12.5 becomes 13 and -12.5
        // becomes -12.
        int spawnX = boundedCoordinate(spawn.get("x").getAsDouble(), "spawn.x");
        int spawnZ = boundedCoordinate(spawn.get("z").getAsDouble(), "spawn.z");
        int maxZoom = boundedInteger(zoom.get("max").getAsDouble(), 0, 30, "zoom.max");
        int extraZoom = boundedInteger(zoom.get("extra").getAsDouble(), 0, 8, "zoom.extra");
        // The allowed default zoom depends on the two values read just before, which is why it is
        // read last. With max 3 and extra 2, def may range from -2 to 5.
        int defaultZoom = boundedInteger(zoom.get("def").getAsDouble(), -extraZoom, maxZoom + extraZoom, "zoom.def");
        return new SquaremapWorldSettings(
            worldId,
            spawnX,
            spawnZ,
            defaultZoom,
            maxZoom,
            extraZoom,
            boundedInteger(root.get("marker_update_interval").getAsDouble(), 1, 86_400, "marker_update_interval"),
            boundedInteger(root.get("tiles_update_interval").getAsDouble(), 1, 86_400, "tiles_update_interval"),
            new PlayerTrackerSettings(
                tracker.get("enabled").getAsBoolean(),
                boundedInteger(tracker.get("update_interval").getAsDouble(), 1, 3600, "player_tracker.update_interval"),
                nameplates != null && nameplates.has("show_heads") && nameplates.get("show_heads").getAsBoolean(),
                getString(nameplates, "heads_url", "", 2048)
            )
        );
    }

    public static List<MarkerLayer> parseMarkers(byte[] bytes) {
        requirePayload(bytes, "markers");
        // The top-level value has to be a JSON array of layer objects; an empty array yields an
        // empty list without any error.
        JsonArray layers = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonArray();
        if (layers.size() > MAX_LAYERS) {
            throw new PayloadValidationException("Squaremap contains too many marker layers");
        }
        List<MarkerLayer> result = new ArrayList<>();
        int totalMarkers = 0;
        int validMarkers = 0;
        for (JsonElement layerElement : layers) {
            if (!layerElement.isJsonObject()) {
                continue;
            }
            JsonObject layer = layerElement.getAsJsonObject();
            List<SquaremapMarker> markers = new ArrayList<>();
            JsonArray markerArray = layer.getAsJsonArray("markers");
            if (markerArray != null) {
                // Both limits are checked before any marker in the layer is parsed. With layers of
                // 9,000 markers each, the running total reaches 54,000 on the sixth layer and the
                // whole payload is rejected.
                if (markerArray.size() > MAX_MARKERS_PER_LAYER) {
                    throw new PayloadValidationException("Squaremap marker layer exceeds safe limit");
                }
                // Counts raw array entries, including non-objects and markers that later fail to
                // parse.
                totalMarkers += markerArray.size();
                if (totalMarkers > MAX_TOTAL_MARKERS) {
                    throw new PayloadValidationException("Squaremap contains too many markers");
                }
                for (JsonElement markerElement : markerArray) {
                    // parseMarker returns null for unsupported types and malformed markers, and
                    // those are left out without failing the layer.
                    SquaremapMarker marker = markerElement.isJsonObject()
                        ? parseMarker(markerElement.getAsJsonObject())
                        : null;
                    if (marker != null) {
                        markers.add(marker);
                        validMarkers++;
                    }
                }
            }
            // validMarkers has already been counted, so markers that are dropped here, or that
            // belong to a layer later dropped for a blank id or bad metadata, still count as
            // valid.
            markers = normalizeMarkers(markers);
            try {
                String layerId = getString(layer, "id", "", 128);
                if (layerId.isBlank()) {
                    continue;
                }
                // Defaults when keys are absent: hide false, control true, z_index and order 0,
                // timestamp 0. A RuntimeException from any of these reads drops only this layer.
                result.add(new MarkerLayer(
                    layerId,
                    getString(layer, "name", layerId, 256),
                    layer.has("hide") && layer.get("hide").getAsBoolean(),
                    !layer.has("control") || layer.get("control").getAsBoolean(),
                    layer.has("z_index") ? boundedInteger(layer.get("z_index").getAsDouble(), -1_000_000, 1_000_000, "z_index") : 0,
                    layer.has("timestamp") ? boundedLong(layer.get("timestamp"), 0L, Long.MAX_VALUE, "timestamp") : 0L,
                    layer.has("order") ? boundedInteger(layer.get("order").getAsDouble(), -1_000_000, 1_000_000, "order") : 0,
                    List.copyOf(markers)
                ));
            } catch (RuntimeException ignored) {
                // Malformed layer metadata must not make the whole map unavailable.
            }
        }
        // A payload whose marker entries all fail is rejected even when its layers parse, and a
        // non-empty layer array that yields no layer is rejected too.
        if (totalMarkers > 0 && validMarkers == 0) {
            throw new PayloadValidationException("Squaremap marker payload contains no valid markers");
        }
        if (!layers.isEmpty() && result.isEmpty()) {
            throw new PayloadValidationException("Squaremap marker payload contains no valid layers");
        }
        return List.copyOf(result);
    }

    public static List<SquaremapPlayerSnapshot> parsePlayers(byte[] bytes) {
        requirePayload(bytes, "players");
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        List<SquaremapPlayerSnapshot> players = new ArrayList<>();
        JsonArray array = root.getAsJsonArray("players");
        if (array == null) {
            throw new PayloadValidationException("Squaremap players payload is missing its players array");
        }
        if (array.size() > MAX_PLAYERS) {
            throw new PayloadValidationException("Squaremap contains too many players");
        }
        int rejected = 0;
        // Every way a player fails, whether an exception or a bad uuid or world, adds to rejected,
        // so one bad entry never hides the others.
        for (JsonElement element : array) {
            try {
                // A non-object entry throws IllegalStateException from Gson, and a missing numeric
                // field makes get return null and throw, so both end in the catch below.
                JsonObject player = element.getAsJsonObject();
                UUID uuid = parseUuid(getString(player, "uuid"));
                if (uuid == null) {
                    rejected++;
                    continue;
                }
                String world = getString(player, "world", "", 128);
                if (!SAFE_WORLD_ID.matcher(world).matches() || world.contains("..")) {
                    rejected++;
                    continue;
                }
                players.add(new SquaremapPlayerSnapshot(
                    getString(player, "name", "", 64),
                    uuid,
                    world,
                    boundedDouble(player.get("x").getAsDouble(), -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE, "player.x"),
                    boundedDouble(player.get("y").getAsDouble(), -2048.0D, 2048.0D, "player.y"),
                    boundedDouble(player.get("z").getAsDouble(), -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE, "player.z"),
                    (float) boundedDouble(player.get("yaw").getAsDouble(), -1_000_000.0D, 1_000_000.0D, "player.yaw"),
                    boundedDouble(player.get("health").getAsDouble(), 0.0D, 2048.0D, "player.health"),
                    boundedInteger(player.get("armor").getAsDouble(), 0, 1024, "player.armor")
                ));
            } catch (RuntimeException ignored) {
                rejected++;
            }
        }
        // An empty players array returns an empty list, while a non-empty one in which every entry
        // was rejected fails the call.
        if (!array.isEmpty() && players.isEmpty() && rejected > 0) {
            throw new PayloadValidationException("Squaremap players payload contains no valid players");
        }
        return List.copyOf(players);
    }

    /**
     * Accepts the dashed form directly, or a 32-character undashed form split 8-4-4-4-12. For
     * example, "0123456789abcdef0123456789abcdef" becomes "01234567-89ab-cdef-0123-456789abcdef".
     * Any other length, or characters UUID.fromString refuses, gives null.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            if (value.contains("-")) {
                return UUID.fromString(value);
            }
            if (value.length() != 32) {
                return null;
            }
            return UUID.fromString(
                value.substring(0, 8)
                    + "-"
                    + value.substring(8, 12)
                    + "-"
                    + value.substring(12, 16)
                    + "-"
                    + value.substring(16, 20)
                    + "-"
                    + value.substring(20)
            );
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    private static SquaremapMarker parseMarker(JsonObject marker) {
        try {
            String type = getString(marker, "type", "", 64);
            // Tags are stripped before entities are decoded, so an encoded "&lt;b&gt;" ends up as
            // literal "<b>" text in the label.
            String label = stripMarkup(getString(marker, "tooltip", "", 4096));
            // A missing type defaults to "" and reaches the default branch, where it is recorded
            // like any other unknown name.
            return switch (type) {
                case "icon" -> new IconMarker(
                    label,
                    extractDescription(getString(marker, "popup", "", 8192)),
                    getString(marker, "icon", "", 256),
                    parsePoint(marker.getAsJsonObject("point")),
                    boundedDouble(getObjectNumber(marker, "size", "x", 16.0D), 1.0D, 2048.0D, "icon.size.x"),
                    boundedDouble(getObjectNumber(marker, "size", "z", 16.0D), 1.0D, 2048.0D, "icon.size.z"),
                    parsePoint(marker.getAsJsonObject("anchor")),
                    parsePoint(marker.getAsJsonObject("tooltip_anchor"))
                );
                // A missing points array gives an empty list; a non-object element inside it
                // throws and drops the marker.
                case "polyline" -> new PolylineMarker(label, parsePointList(marker.getAsJsonArray("points")));
                case "polygon" -> new PolygonMarker(label, parsePointList(marker.getAsJsonArray("points")));
                case "rectangle" -> new RectangleMarker(
                    label,
                    parsePoint(marker.getAsJsonObject("min")),
                    parsePoint(marker.getAsJsonObject("max"))
                );
                case "circle" -> new CircleMarker(
                    label,
                    parsePoint(marker.getAsJsonObject("center")),
                    boundedDouble(marker.get("radius").getAsDouble(), 0.0D, 120_000_000.0D, "circle.radius")
                );
                case "ellipse" -> new EllipseMarker(
                    label,
                    parsePoint(marker.getAsJsonObject("center")),
                    boundedDouble(marker.get("radius_x").getAsDouble(), 0.0D, 120_000_000.0D, "ellipse.radius_x"),
                    boundedDouble(marker.get("radius_z").getAsDouble(), 0.0D, 120_000_000.0D, "ellipse.radius_z")
                );
                default -> {
                    // The size check comes first, so once 128 names are recorded, further unknown
                    // types are skipped without a warning. The add only returns true for a name
                    // not seen before, so each recorded type is warned about once.
                    if (UNKNOWN_MARKER_TYPES.size() < MAX_RECORDED_UNKNOWN_MARKER_TYPES && UNKNOWN_MARKER_TYPES.add(type)) {
                        // safeLogValue strips CR and LF and caps the length, so a hostile type
                        // name cannot forge extra log lines.
                        AgoniaAtlasMod.LOGGER.warn("Skipping unsupported marker type {}", safeLogValue(type));
                    }
                    yield null;
                }
            };
        } catch (RuntimeException exception) {
            // Any RuntimeException from the reads and bound checks above drops only this marker,
            // logged at debug level.
            AgoniaAtlasMod.LOGGER.debug("Skipping malformed marker payload", exception);
            return null;
        }
    }

    /**
     * Removes icons with a default label when a named icon sits at exactly the same x and z,
     * keeping the order of everything else. Icons labelled "icon" and "Spawn" at (100, 200) leave
     * only "Spawn"; two default icons at one point with no named icon are both kept.
     */
    private static List<SquaremapMarker> normalizeMarkers(List<SquaremapMarker> markers) {
        // Used as a set of coordinates. Record equality compares double components with
        // Double.compare semantics, so 0.0 and -0.0 count as different points.
        Map<PointKey, Boolean> pointHasNamedIcon = new HashMap<>();
        for (SquaremapMarker marker : markers) {
            if (marker instanceof IconMarker icon && !isDefaultIconLabel(icon.label())) {
                pointHasNamedIcon.put(new PointKey(icon.point().x(), icon.point().z()), true);
            }
        }

        List<SquaremapMarker> normalized = new ArrayList<>(markers.size());
        for (SquaremapMarker marker : markers) {
            if (marker instanceof IconMarker icon
                && isDefaultIconLabel(icon.label())
                && pointHasNamedIcon.containsKey(new PointKey(icon.point().x(), icon.point().z()))) {
                continue;
            }
            normalized.add(marker);
        }
        return normalized;
    }

    private static boolean isDefaultIconLabel(String label) {
        // A null label, a blank label or "icon" in any letter case counts as a default label.
        return label == null || label.isBlank() || "icon".equalsIgnoreCase(label);
    }

    private static List<SquaremapMarker.MarkerPoint> parsePointList(JsonArray array) {
        List<SquaremapMarker.MarkerPoint> points = new ArrayList<>();
        if (array == null) {
            return points;
        }
        if (array.size() > MAX_POINTS) {
            throw new PayloadValidationException("Marker contains too many points");
        }
        for (JsonElement element : array) {
            points.add(parsePoint(element.getAsJsonObject()));
        }
        return points;
    }

    private static SquaremapMarker.MarkerPoint parsePoint(JsonObject object) {
        // A missing point object, or a missing x or z key, falls back to 0 rather than failing the
        // marker.
        if (object == null) {
            return new SquaremapMarker.MarkerPoint(0.0D, 0.0D);
        }
        return new SquaremapMarker.MarkerPoint(
            object.has("x") ? boundedDouble(object.get("x").getAsDouble(), -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE, "point.x") : 0.0D,
            object.has("z") ? boundedDouble(object.get("z").getAsDouble(), -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE, "point.z") : 0.0D
        );
    }

    /**
     * Tags are removed first, then entities are decoded, then the result is trimmed, so "&nbsp;A"
     * ends as "A".
     */
    private static String stripMarkup(String text) {
        // For example, " <b>A&amp;B</b> " becomes "A&B".
        return decodeEntities(HTML_TAG_PATTERN.matcher(text).replaceAll("")).trim();
    }

    private static String extractDescription(String popup) {
        // A null popup is treated as empty; only the first matching span is used, and no match
        // gives "".
        Matcher matcher = DESCRIPTION_PATTERN.matcher(popup == null ? "" : popup);
        if (!matcher.find()) {
            return "";
        }
        return stripMarkup(matcher.group(1));
    }

    private static String decodeEntities(String text) {
        // The replacements run in sequence, so "&amp;lt;" first becomes "&lt;" and then "<".
        return text
            .replace("&nbsp;", " ")
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&#39;", "'");
    }

    /**
     * These overloads fix the length limit at 512 characters.
     */
    private static String getString(JsonObject object, String key) {
        return getString(object, key, "", 512);
    }

    private static String getString(JsonObject object, String key, String fallback) {
        return getString(object, key, fallback, 512);
    }

    private static String getString(JsonObject object, String key, String fallback, int maxLength) {
        // A null object, a missing key or a JSON null all fall back to the default, and the length
        // limit is applied to the fallback too. A number value comes back as its text, while an
        // array or object value throws.
        String value = object == null || !object.has(key) || object.get(key).isJsonNull()
            ? fallback
            : object.get(key).getAsString();
        return boundedString(value, key, maxLength);
    }

    private static double getObjectNumber(JsonObject object, String parent, String child, double fallback) {
        // A missing parent gives the fallback, but a parent that is present and not an object
        // throws.
        if (object == null || !object.has(parent)) {
            return fallback;
        }
        JsonObject parentObject = object.getAsJsonObject(parent);
        return parentObject.has(child) ? parentObject.get(child).getAsDouble() : fallback;
    }

    private static String boundedString(String value, String field, int maxLength) {
        // A null value becomes "", and an over-long value throws with the key name in the message
        // rather than being cut short.
        String safe = value == null ? "" : value;
        if (safe.length() > maxLength) {
            throw new PayloadValidationException("Squaremap field exceeds limit: " + field);
        }
        return safe;
    }

    private static int boundedInteger(double value, int minimum, int maximum, String field) {
        // The value has to be finite and whole, so 3.0 passes, 3.5 throws, and 1e10 throws for any
        // int range used here.
        if (!Double.isFinite(value) || value != Math.rint(value) || value < minimum || value > maximum) {
            throw new PayloadValidationException("Squaremap integer outside safe bounds: " + field);
        }
        return (int) value;
    }

    private static long boundedLong(JsonElement element, long minimum, long maximum, String field) {
        try {
            // BigDecimal keeps large integers exact where a double would lose precision. "1.5"
            // makes longValueExact throw ArithmeticException, and a non-numeric string throws
            // NumberFormatException; both are rewrapped below.
            long value = element.getAsBigDecimal().longValueExact();
            if (value < minimum || value > maximum) {
                throw new PayloadValidationException("Squaremap long outside safe bounds: " + field);
            }
            return value;
        } catch (ArithmeticException | NumberFormatException exception) {
            throw new PayloadValidationException("Squaremap long outside safe bounds: " + field, exception);
        }
    }

    private static int boundedCoordinate(double value, String field) {
        return (int) Math.round(boundedDouble(value, -MAX_WORLD_COORDINATE, MAX_WORLD_COORDINATE, field));
    }

    private static double boundedDouble(double value, double minimum, double maximum, String field) {
        if (!Double.isFinite(value) || value < minimum || value > maximum) {
            throw new PayloadValidationException("Squaremap number outside safe bounds: " + field);
        }
        return value;
    }

    private static void requirePayload(byte[] bytes, String kind) {
        // A null or zero-length array fails before any parsing, and so does anything larger than
        // MAX_PAYLOAD_BYTES.
        if (bytes == null || bytes.length == 0) {
            throw new PayloadValidationException("Squaremap " + kind + " payload is empty");
        }
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new PayloadValidationException("Squaremap " + kind + " payload exceeds size limit");
        }
    }

    private static String safeLogValue(String value) {
        if (value == null) {
            return "";
        }
        String safe = value.replace('\r', '_').replace('\n', '_');
        // A 200-character value is logged as its first 128 characters plus "...", 131 characters
        // in all.
        return safe.length() <= 128 ? safe : safe.substring(0, 128) + "...";
    }

    /**
     * Key used by normalizeMarkers to match icons standing at the same x and z.
     */
    private record PointKey(double x, double z) {
    }
}
