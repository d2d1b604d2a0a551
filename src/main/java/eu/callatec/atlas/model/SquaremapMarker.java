package eu.callatec.atlas.model;

import java.util.List;

public sealed interface SquaremapMarker
		permits IconMarker, PolylineMarker, PolygonMarker, RectangleMarker, CircleMarker, EllipseMarker {
	String label();

	String type();

	MarkerBounds bounds();

	record MarkerPoint(double x, double z) {
	}

	record MarkerBounds(double minX, double minZ, double maxX, double maxZ) {
		/**
		 * Min and max over the points. An empty list (a marker without "points") gives the zero
		 * box at the origin instead of throwing.
		 */
		public static MarkerBounds ofPoints(List<MarkerPoint> points) {
			if (points == null || points.isEmpty()) {
				return new MarkerBounds(0.0D, 0.0D, 0.0D, 0.0D);
			}
			double minX = Double.POSITIVE_INFINITY;
			double minZ = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			double maxZ = Double.NEGATIVE_INFINITY;
			for (MarkerPoint point : points) {
				minX = Math.min(minX, point.x());
				minZ = Math.min(minZ, point.z());
				maxX = Math.max(maxX, point.x());
				maxZ = Math.max(maxZ, point.z());
			}
			return new MarkerBounds(minX, minZ, maxX, maxZ);
		}
	}
}
