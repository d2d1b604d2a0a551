package eu.callatec.atlas.util;

public final class PlayerDirectionGeometry {
    /**
     * The cone's two far corners relative to the player, in screen pixels (y grows downwards).
     */
    public record Cone(double leftX, double leftY, double rightX, double rightY) {
    }

    private PlayerDirectionGeometry() {
    }

    /**
     * 1 at maxZoom and above, times scalePerZoomLevel for each level below, never under
     * minimumScale.
     */
    public static double scaleForZoom(int zoom, int maxZoom, double scalePerZoomLevel, double minimumScale) {
        if (zoom >= maxZoom) {
            return 1.0;
        }
        return Math.max(minimumScale, Math.pow(scalePerZoomLevel, maxZoom - zoom));
    }

    /**
     * A cone pointing where a Minecraft yaw looks: yaw 0 faces +Z (down on the map), 90 faces -X
     * (left). "Left" is the player's left hand side.
     */
    public static Cone triangleCone(float yaw, double radius, double halfAngleDegrees) {
        double left = Math.toRadians(yaw - halfAngleDegrees);
        double right = Math.toRadians(yaw + halfAngleDegrees);
        return new Cone(
                -Math.sin(left) * radius,
                Math.cos(left) * radius,
                -Math.sin(right) * radius,
                Math.cos(right) * radius
        );
    }
}
