/*
 * Plain data for an official marker with its rating summary.
 */
package eu.callatec.atlas.model;

public record OfficialMarkerInfo(String name, String world, double x, double z,
		String category, String key, String icon, boolean rateable,
		double averageRating, int ratingCount) {
}
