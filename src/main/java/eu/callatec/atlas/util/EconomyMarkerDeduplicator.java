package eu.callatec.atlas.util;

import eu.callatec.atlas.model.EconomyShop;

/**
 * Keeps the economy layer from drawing a second marker where a shop is already shown.
 */
public final class EconomyMarkerDeduplicator {
    private static final double SAME_LOCATION_DISTANCE_SQUARED = 4.0 * 4.0;
    // The same 32 blocks as the controller's named match for a selected marker.
    private static final double OFFICIAL_MARKER_DISTANCE_SQUARED = 32.0 * 32.0;

    private EconomyMarkerDeduplicator() {
    }

    /** Same world and at most 4 blocks apart horizontally. */
    public static boolean isSameCompanyLocation(EconomyShop first, EconomyShop second) {
        return first.world().equals(second.world())
                && first.distanceSquared(second.x(), second.z()) <= SAME_LOCATION_DISTANCE_SQUARED;
    }

    /**
     * The marker's normalized label names the company or the shop (blank names never match) and
     * the marker lies within 32 blocks of the shop.
     */
    public static boolean matchesOfficialMarker(String companyName, String shopName, EconomyShop shop,
            String markerLabel, double markerX, double markerZ) {
        String label = MarkerSearch.normalize(markerLabel);
        String company = MarkerSearch.normalize(companyName);
        String shopLabel = MarkerSearch.normalize(shopName);
        boolean named = (!company.isEmpty() && label.contains(company)) || (!shopLabel.isEmpty() && label.contains(shopLabel));
        return named && shop.distanceSquared(markerX, markerZ) <= OFFICIAL_MARKER_DISTANCE_SQUARED;
    }
}
