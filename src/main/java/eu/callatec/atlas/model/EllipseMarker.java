/*
 * Ellipse marker whose bounds are the axis-aligned box around the centre.
 */
package eu.callatec.atlas.model;

public record EllipseMarker(String label, SquaremapMarker.MarkerPoint center, double radiusX, double radiusZ) implements SquaremapMarker {
	@Override
	public String type() {
		return "ellipse";
	}

	@Override
	public MarkerBounds bounds() {
		// Centre (10, 20) with radii 5 and 3 gives the box from (5, 17) to (15, 23).
		return new MarkerBounds(
			this.center.x() - this.radiusX,
			this.center.z() - this.radiusZ,
			this.center.x() + this.radiusX,
			this.center.z() + this.radiusZ
		);
	}
}
