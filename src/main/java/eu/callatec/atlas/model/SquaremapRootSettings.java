/*
 * Plain data for the map title, tile size and world list.
 */
package eu.callatec.atlas.model;

import java.util.List;

public record SquaremapRootSettings(String title, int tileSize, List<SquaremapWorldInfo> worlds) {
}
