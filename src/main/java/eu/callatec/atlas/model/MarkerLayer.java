/*
 * Plain data for one marker layer and its markers.
 */
package eu.callatec.atlas.model;

import java.util.List;

public record MarkerLayer(String id, String name, boolean hidden, boolean controllable, int zIndex,
		long timestamp, int order, List<SquaremapMarker> markers) {
}
