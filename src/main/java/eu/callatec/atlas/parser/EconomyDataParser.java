/*
 * Turns a UTF-8 JSON payload of companies, each with shops and offers, into an EconomyData sorted
 * by company name. parseValidated throws PayloadValidationException on document-level failures,
 * and parse logs those and returns EconomyData.empty(). parseCompany builds its lists through
 * parseShops and parseOffers, and rejection climbs one level at a time. An invalid shop or offer
 * is skipped, and a company left with no shop or no offer is dropped. The whole document fails
 * only on the running totals, or when none of a nonempty array survives. The string, integer and
 * number helpers treat a missing key and JSON null alike.
 */
package eu.callatec.atlas.parser;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.model.EconomyCompany;
import eu.callatec.atlas.model.EconomyData;
import eu.callatec.atlas.model.EconomyOffer;
import eu.callatec.atlas.model.EconomyShop;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;

public final class EconomyDataParser {
    /**
     * 4 * 1024 * 1024 = 4,194,304 bytes, checked on the raw byte count before decoding.
     */
    private static final int MAX_PAYLOAD_BYTES = 4 * 1024 * 1024;
    private static final int MAX_COMPANIES = 5_000;
    /**
     * Exceeding a per-company cap throws inside parseCompany and only drops that company.
     */
    private static final int MAX_SHOPS_PER_COMPANY = 1_000;
    private static final int MAX_OFFERS_PER_COMPANY = 20_000;
    /**
     * The total caps are summed over kept companies in parseValidated, so exceeding them fails the
     * whole document.
     */
    private static final int MAX_TOTAL_SHOPS = 25_000;
    private static final int MAX_TOTAL_OFFERS = 50_000;
    private static final int MAX_WORLD_COORDINATE = 60_000_000;
    private static final double MAX_PRICE = 1_000_000_000_000.0D;
    private static final int MAX_QUANTITY = 1_000_000_000;
    private static final Pattern SAFE_WORLD_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,128}");
    /**
     * Lowercase item ids with at most one optional namespace prefix, such as minecraft:diamond; an
     * empty or missing id never matches, so such offers are skipped.
     */
    private static final Pattern SAFE_ITEM_ID = Pattern.compile("(?:[a-z0-9_.-]+:)?[a-z0-9/._-]+");

    private EconomyDataParser() {
    }

    public static EconomyData parse(byte[] bytes) {
        try {
            return parseValidated(bytes);
        } catch (RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to parse economy data", exception);
            return EconomyData.empty();
        }
    }

    public static EconomyData parseValidated(byte[] bytes) {
        requirePayload(bytes);
        try {
            JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // Absent schemaVersion means 1; a fractional value throws from exactInteger and fails
            // the document.
            int schemaVersion = integer(root, "schemaVersion", 1);
            if (schemaVersion != 1) {
                throw new PayloadValidationException("Unsupported economy data schema version " + schemaVersion);
            }

            List<EconomyCompany> companies = new ArrayList<>();
            JsonArray array = root.getAsJsonArray("companies");
            if (array == null) {
                throw new PayloadValidationException("Economy data is missing its companies array");
            }
            if (array.size() > MAX_COMPANIES) {
                throw new PayloadValidationException("Economy data contains too many companies");
            }
            // Running totals count only kept companies. The check fires as soon as they pass
            // 25,000 shops or 50,000 offers together.
            int totalShops = 0;
            int totalOffers = 0;
            for (JsonElement element : array) {
                EconomyCompany company = parseCompany(element);
                if (company != null) {
                    totalShops += company.shops().size();
                    totalOffers += company.offers().size();
                    if (totalShops > MAX_TOTAL_SHOPS || totalOffers > MAX_TOTAL_OFFERS) {
                        throw new PayloadValidationException("Economy data exceeds collection limits");
                    }
                    companies.add(company);
                }
            }
            if (array.size() > 0 && companies.isEmpty()) {
                throw new PayloadValidationException("Economy data contains no valid companies");
            }
            // Case-insensitive, so Beta and alpha sort as alpha, Beta. Names are never null here,
            // because string() falls back to an empty string and blank names were dropped.
            companies.sort(Comparator.comparing(EconomyCompany::name, String.CASE_INSENSITIVE_ORDER));

            return new EconomyData(
                    schemaVersion,
                    string(root, "updatedAt", 128),
                    string(root, "source", 512),
                    companies);
        } catch (RuntimeException exception) {
            // Validation errors are rethrown unchanged; any other runtime failure is wrapped with
            // a generic message.
            if (exception instanceof PayloadValidationException validationException) {
                throw validationException;
            }
            throw new PayloadValidationException("Invalid economy data document", exception);
        }
    }

    /**
     * Returns null for anything unusable, including a name over 256 characters or too many shops
     * or offers, because the catch also covers PayloadValidationException.
     */
    private static EconomyCompany parseCompany(JsonElement element) {
        try {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            JsonObject object = element.getAsJsonObject();
            String id = string(object, "id", 128);
            String name = string(object, "name", 256);
            if (id.isBlank() || name.isBlank()) {
                return null;
            }

            List<EconomyShop> shops = parseShops(object.getAsJsonArray("shops"));
            List<EconomyOffer> offers = parseOffers(object.getAsJsonArray("offers"));
            shops.sort(Comparator.comparing(EconomyShop::name, String.CASE_INSENSITIVE_ORDER));
            offers.sort(Comparator.comparing(EconomyOffer::displayName, String.CASE_INSENSITIVE_ORDER));

            // A company needs at least one valid shop and one valid offer; otherwise it is omitted
            // and counts toward the no-valid-companies check.
            return shops.isEmpty() || offers.isEmpty()
                    ? null
                    : new EconomyCompany(id, name, shops, offers);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static List<EconomyShop> parseShops(JsonArray shopArray) {
        List<EconomyShop> shops = new ArrayList<>();
        if (shopArray == null) {
            return shops;
        }
        if (shopArray.size() > MAX_SHOPS_PER_COMPANY) {
            throw new PayloadValidationException("Economy company contains too many shops");
        }
        // Each element has its own try, so a non-object element or a missing x or z skips only
        // that shop.
        for (JsonElement element : shopArray) {
            try {
                JsonObject shop = element.getAsJsonObject();
                String shopId = string(shop, "id", 128);
                String world = string(shop, "world", 128);
                int x = requiredInteger(shop, "x");
                // y defaults to 64 and must lie within -2048..2048; x and z are required and
                // checked by validCoordinate.
                int y = integer(shop, "y", 64);
                int z = requiredInteger(shop, "z");
                if (shopId.isBlank() || !SAFE_WORLD_ID.matcher(world).matches() || world.contains("..")
                        || !validCoordinate(x) || !validCoordinate(z) || y < -2048 || y > 2048) {
                    continue;
                }
                // The shop name may be empty, unlike its id; blank names sort first.
                shops.add(new EconomyShop(shopId, string(shop, "name", 256), world, x, y, z));
            } catch (RuntimeException ignored) {
            }
        }
        return shops;
    }

    private static List<EconomyOffer> parseOffers(JsonArray offerArray) {
        List<EconomyOffer> offers = new ArrayList<>();
        if (offerArray == null) {
            return offers;
        }
        if (offerArray.size() > MAX_OFFERS_PER_COMPANY) {
            throw new PayloadValidationException("Economy company contains too many offers");
        }
        for (JsonElement element : offerArray) {
            try {
                JsonObject offer = element.getAsJsonObject();
                String minecraftId = string(offer, "minecraftId", 256);
                // price defaults to 0.0 and quantity to 0 when absent; the checks below exclude
                // non-finite prices.
                double price = number(offer, "price", 0.0D);
                int quantity = integer(offer, "quantity", 0);
                // Out-of-range offers are skipped, not clamped: price must be 0 to 1e12 and
                // quantity 0 to 1e9.
                if (!SAFE_ITEM_ID.matcher(minecraftId).matches() || !Double.isFinite(price)
                        || price < 0.0D || price > MAX_PRICE || quantity < 0 || quantity > MAX_QUANTITY) {
                    continue;
                }
                offers.add(new EconomyOffer(
                        minecraftId,
                        string(offer, "swedishName", 256),
                        string(offer, "englishName", 256),
                        price,
                        quantity));
            } catch (RuntimeException ignored) {
            }
        }
        return offers;
    }

    /**
     * Trims before the length check, so a value that is 128 characters after trimming passes. A
     * missing or null key yields an empty string, and a nested object or array throws.
     */
    private static String string(JsonObject object, String key, int maxLength) {
        String value = object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsString().trim()
                : "";
        if (value.length() > maxLength) {
            throw new PayloadValidationException("Economy field exceeds limit: " + key);
        }
        return value;
    }

    /**
     * Missing or null keys give the fallback; a present value must convert exactly to an int.
     */
    private static int integer(JsonObject object, String key, int fallback) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? exactInteger(object.get(key).getAsDouble(), key)
                : fallback;
    }

    /**
     * Same conversion as integer, but absence throws instead of falling back, which skips the
     * enclosing shop.
     */
    private static int requiredInteger(JsonObject object, String key) {
        if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
            throw new PayloadValidationException("Economy field is missing: " + key);
        }
        return exactInteger(object.get(key).getAsDouble(), key);
    }

    /**
     * Range-checks in double before casting, so the cast is exact: 3.0 becomes 3, while 3.5 or
     * 3,000,000,000 throws.
     */
    private static int exactInteger(double value, String field) {
        if (!Double.isFinite(value) || value != Math.rint(value)
                || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new PayloadValidationException("Economy integer is invalid: " + field);
        }
        return (int) value;
    }

    /**
     * Returns the raw double unbounded; parseOffers applies the price limits.
     */
    private static double number(JsonObject object, String key, double fallback) {
        return object != null && object.has(key) && !object.get(key).isJsonNull()
                ? object.get(key).getAsDouble()
                : fallback;
    }

    private static boolean validCoordinate(int coordinate) {
        // Widening to long first matters, because Math.abs(Integer.MIN_VALUE) stays negative as an
        // int and would pass the comparison.
        return Math.abs((long) coordinate) <= MAX_WORLD_COORDINATE;
    }

    private static void requirePayload(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            throw new PayloadValidationException("Economy data is empty");
        }
        if (bytes.length > MAX_PAYLOAD_BYTES) {
            throw new PayloadValidationException("Economy data exceeds size limit");
        }
    }
}
