/*
 * Turns a UTF-8 JSON payload of community entries into a CommunityData. parseValidated throws
 * PayloadValidationException on document-level problems, and parse logs any failure and returns
 * CommunityData.empty() instead. After the size check and the optional schema check, each element
 * of the entries array goes to parseEntry. parseEntry returns null for anything it cannot accept,
 * so a bad entry is dropped without failing the document. The document fails only when a nonempty
 * array leaves no accepted entry.
 */
package eu.callatec.atlas.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.model.CommunityData;
import eu.callatec.atlas.model.CommunityEntry;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class CommunityDataParser {
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes, checked on the raw byte count before decoding or parsing.
     */
    private static final int MAX_PAYLOAD_BYTES = 2 * 1024 * 1024;
    private static final int MAX_ENTRIES = 5_000;
    private static final int MAX_TAGS = 64;
    private static final int MAX_WORLD_COORDINATE = 60_000_000;
    /**
     * World ids are 1 to 128 letters, digits, underscores, dots, colons or hyphens; parseEntry
     * also rejects any id containing two consecutive dots.
     */
    private static final Pattern SAFE_WORLD_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,128}");

    private CommunityDataParser() {
    }

    /**
     * Catches every RuntimeException from parseValidated, validation errors included, logs it with
     * its stack trace and substitutes an empty result.
     */
    public static CommunityData parse(byte[] bytes) {
        try {
            return parseValidated(bytes);
        } catch (RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to parse community data", exception);
            return CommunityData.empty();
        }
    }

    public static CommunityData parseValidated(byte[] bytes) {
        requirePayload(bytes);
        try {
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // An absent schemaVersion means 1; a present one must be a whole number, so 1.0 passes
            // while 1.5 or 2 already throws inside boundedInteger.
            int schemaVersion = root.has("schemaVersion")
                    ? boundedInteger(root.get("schemaVersion").getAsDouble(), 1, 1, "schemaVersion")
                    : 1;
            if (schemaVersion != 1) {
                throw new PayloadValidationException("Unsupported community data schema version " + schemaVersion);
            }

            List<CommunityEntry> entries = new ArrayList<>();
            // A missing key yields null here and gets its own message; any other runtime failure
            // is wrapped by the outer catch.
            JsonArray array = root.getAsJsonArray("entries");
            if (array == null) {
                throw new PayloadValidationException("Community data is missing its entries array");
            }
            if (array.size() > MAX_ENTRIES) {
                throw new PayloadValidationException("Community data contains too many entries");
            }
            for (JsonElement element : array) {
                CommunityEntry entry = parseEntry(element);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            // An empty entries array is accepted and yields an empty list.
            if (array.size() > 0 && entries.isEmpty()) {
                throw new PayloadValidationException("Community data contains no valid entries");
            }

            // A root updatedAt over 128 characters fails the whole document, because this call
            // sits outside parseEntry's catch.
            return new CommunityData(schemaVersion, getString(root, "updatedAt", "", 128), entries);
        } catch (RuntimeException exception) {
            // Validation exceptions pass through so their specific message survives; other runtime
            // failures, such as Gson type errors, are wrapped once.
            if (exception instanceof PayloadValidationException validationException) {
                throw validationException;
            }
            throw new PayloadValidationException("Invalid community data document", exception);
        }
    }

    /**
     * The final catch also swallows PayloadValidationException from length limits, the tag limit
     * or coordinate bounds, so such an entry is skipped rather than failing the document.
     */
    private static CommunityEntry parseEntry(JsonElement element) {
        try {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            String id = getString(object, "id", "", 128);
            String world = getString(object, "world", "", 128);
            String name = getString(object, "name", "", 256);
            if (id.isBlank() || world.isBlank() || name.isBlank()
                    || !SAFE_WORLD_ID.matcher(world).matches() || world.contains("..")
                    || !object.has("x") || !object.has("z")) {
                return null;
            }

            // Coordinates must be whole numbers within ±60,000,000, so 120.0 becomes 120 and 120.5
            // drops the entry.
            int x = boundedInteger(object.get("x").getAsDouble(), -MAX_WORLD_COORDINATE,
                    MAX_WORLD_COORDINATE, "x");
            int z = boundedInteger(object.get("z").getAsDouble(), -MAX_WORLD_COORDINATE,
                    MAX_WORLD_COORDINATE, "z");

            // foundingYear is null when absent or JSON null, otherwise bounded to
            // -10,000..100,000; type defaults to other, and featured and showOnMap are false when
            // absent.
            return new CommunityEntry(
                    id,
                    getString(object, "type", "other", 64),
                    world,
                    name,
                    getString(object, "description", "", 4096),
                    getString(object, "owner", "", 256),
                    object.has("foundingYear") && !object.get("foundingYear").isJsonNull()
                            ? boundedInteger(object.get("foundingYear").getAsDouble(), -10_000, 100_000, "foundingYear")
                            : null,
                    getString(object, "contact", "", 512),
                    getString(object, "discordUrl", "", 512),
                    x,
                    z,
                    getString(object, "icon", "", 256),
                    getStringArray(object.getAsJsonArray("tags")),
                    object.has("featured") && object.get("featured").getAsBoolean(),
                    object.has("showOnMap") && object.get("showOnMap").getAsBoolean(),
                    getString(object, "approvedBy", "", 256),
                    getString(object, "updatedAt", "", 128));
        } catch (RuntimeException exception) {
            return null;
        }
    }

    /**
     * Missing tags give an empty list; more than 64 throws, dropping the entry. Tags are trimmed,
     * and blank tags or tags over 128 characters are skipped individually.
     */
    private static List<String> getStringArray(JsonArray array) {
        if (array == null) {
            return List.of();
        }
        if (array.size() > MAX_TAGS) {
            throw new PayloadValidationException("Community entry contains too many tags");
        }
        List<String> values = new ArrayList<>();
        for (JsonElement element : array) {
            String value = element.getAsString().trim();
            if (!value.isBlank() && value.length() <= 128) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Unlike the economy parser, this does not trim, and the limit applies to the value or
     * fallback as read.
     */
    private static String getString(JsonObject object, String key, String fallback, int maxLength) {
        String value = object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString()
                : fallback;
        if (value.length() > maxLength) {
            throw new PayloadValidationException("Community field exceeds limit: " + key);
        }
        return value;
    }

    private static void requirePayload(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new PayloadValidationException("Community data is empty");
        }
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new PayloadValidationException("Community data exceeds size limit");
        }
    }

    /**
     * Requires a finite whole number inside the inclusive range, so the cast never truncates: 7.0
     * gives 7, while 7.25 and NaN throw.
     */
    private static int boundedInteger(double value, int minimum, int maximum, String field) {
        if (!Double.isFinite(value) || value != Math.rint(value) || value < minimum || value > maximum) {
            throw new PayloadValidationException("Community integer outside safe bounds: " + field);
        }
        return (int) value;
    }
}
