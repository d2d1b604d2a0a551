/*
 * A squaremap circle marker: a labelled centre and radius, of type "circle", bounded by the square
 * that encloses it.
 */
package eu.callatec.atlas.model;

public record CircleMarker(String label, SquaremapMarker.MarkerPoint center, double radius) implements SquaremapMarker {
	@Override
	public String type() {
		return "circle";
	}

	@Override
	public MarkerBounds bounds() {
		// For example, centre (10, 20) and radius 5 give (5, 15, 15, 25).
		return new MarkerBounds(
			this.center.x() - this.radius,
			this.center.z() - this.radius,
			this.center.x() + this.radius,
			this.center.z() + this.radius
		);
	}
}
