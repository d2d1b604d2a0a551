/*
 * Picks, from a list of official markers, the nearest city or capital in the player's world within
 * 500 blocks of a position. Worlds are compared after canonicalWorldId on both sides, and
 * categories are sorted by kindOf on MarkerSearch-normalized text. Markers with a blank name,
 * another world or an unrecognised category are skipped.
 */
package eu.callatec.atlas.util;

import eu.callatec.atlas.model.OfficialMarkerInfo;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Names the city or capital the player is in or near, for Discord Rich Presence.
 */
public final class DiscordPresenceLocationResolver {
    /**
     * The radius in blocks; the code squares it and compares it with squared distances, so no
     * square root is taken.
     */
    private static final double MAX_DISTANCE = 500.0;

    private DiscordPresenceLocationResolver() {
    }

    public enum LocationKind {
        CITY,
        CAPITAL
    }

    public record NearbyLocation(String name, LocationKind kind) {
    }

    /**
     * The nearest official marker of that world whose category names a capital ("huvudstad",
     * "capital") or a city ("stad", "city"), within 500 blocks.
     */
    public static Optional<NearbyLocation> findNearbyLocation(List<OfficialMarkerInfo> markers, String worldId,
            double x, double z) {
        if (markers == null || worldId == null) {
            return Optional.empty();
        }
        String world = canonicalWorldId(worldId);
        NearbyLocation best = null;
        // Starting at the squared limit means that a marker exactly 500 blocks away still
        // qualifies.
        double bestDistance = MAX_DISTANCE * MAX_DISTANCE;
        for (OfficialMarkerInfo marker : markers) {
            LocationKind kind = kindOf(marker.category());
            if (kind == null || marker.name() == null || marker.name().isBlank()
                    || !world.equals(canonicalWorldId(marker.world()))) {
                continue;
            }
            double dx = marker.x() - x;
            double dz = marker.z() - z;
            // For example, a marker at (300, 400) seen from (0, 0) gives 250000, equal to the
            // limit, so it counts.
            double distance = dx * dx + dz * dz;
            // With <=, a later marker at the same distance replaces an earlier one, so a tie goes
            // to the last one in list order.
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = new NearbyLocation(marker.name().trim(), kind);
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * "minecraft:overworld" gives "minecraft_overworld", the form squaremap names worlds with.
     */
    public static String canonicalWorldId(String dimensionId) {
        if (dimensionId == null) {
            return "";
        }
        // The text is trimmed and lower-cased before ':' and '/' are replaced, so
        // "Minecraft:Overworld " matches "minecraft_overworld".
        return dimensionId.trim().toLowerCase(Locale.ROOT).replace(':', '_').replace('/', '_');
    }

    private static LocationKind kindOf(String category) {
        String normalized = MarkerSearch.normalize(category);
        // Capital is tested first because "huvudstad" also contains "stad"; in the other order,
        // capitals would be reported as cities.
        if (normalized.contains("huvudstad") || normalized.contains("capital")) {
            return LocationKind.CAPITAL;
        }
        if (normalized.contains("stad") || normalized.contains("city")) {
            return LocationKind.CITY;
        }
        return null;
    }
}
