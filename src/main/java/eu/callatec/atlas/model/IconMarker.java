/*
 * Point icon marker whose bounds collapse to its single map point.
 */
package eu.callatec.atlas.model;

public record IconMarker(String label, String description, String icon,
		SquaremapMarker.MarkerPoint point, double width, double height, SquaremapMarker.MarkerPoint anchor,
		SquaremapMarker.MarkerPoint tooltipAnchor) implements SquaremapMarker {
	@Override
	public String type() {
		return "icon";
	}

	@Override
	public MarkerBounds bounds() {
		// Width, height and anchors are not included, so the box has zero size at the point.
		return new MarkerBounds(this.point.x(), this.point.z(), this.point.x(), this.point.z());
	}
}
