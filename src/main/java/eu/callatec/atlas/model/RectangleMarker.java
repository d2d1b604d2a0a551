/*
 * Rectangle marker given by two corners.
 */
package eu.callatec.atlas.model;

import java.util.List;

public record RectangleMarker(String label, SquaremapMarker.MarkerPoint min, SquaremapMarker.MarkerPoint max) implements SquaremapMarker {
	@Override
	public String type() {
		return "rectangle";
	}

	@Override
	public MarkerBounds bounds() {
		// Passes both corners through ofPoints, the same path polygons use.
		return MarkerBounds.ofPoints(List.of(this.min, this.max));
	}
}
