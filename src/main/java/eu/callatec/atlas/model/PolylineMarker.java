/*
 * Polyline marker whose bounds cover all of its points.
 */
package eu.callatec.atlas.model;

import java.util.List;

public record PolylineMarker(String label, List<SquaremapMarker.MarkerPoint> points) implements SquaremapMarker {
	@Override
	public String type() {
		return "polyline";
	}

	@Override
	public MarkerBounds bounds() {
		return MarkerBounds.ofPoints(this.points);
	}
}
