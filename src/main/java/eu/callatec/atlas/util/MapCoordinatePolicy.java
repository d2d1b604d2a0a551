package eu.callatec.atlas.util;

import java.util.OptionalDouble;

/**
 * Keeps map coordinates within the Minecraft world's outer bound of ±60,000,000 blocks.
 */
public final class MapCoordinatePolicy {
    private static final double MAX_WORLD_COORDINATE = 60_000_000.0D;

    private MapCoordinatePolicy() {
    }

    /** value + delta clamped to the world; a non-finite result keeps value. */
    public static double addClamped(double value, double delta) {
        double sum = value + delta;
        if (!Double.isFinite(sum)) {
            return value;
        }
        return Math.max(-MAX_WORLD_COORDINATE, Math.min(MAX_WORLD_COORDINATE, sum));
    }

    /** Empty when the text is not a finite number or lies beyond the world's bound. */
    public static OptionalDouble parseWorldCoordinate(String text) {
        if (text == null) {
            return OptionalDouble.empty();
        }
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isFinite(value) && Math.abs(value) <= MAX_WORLD_COORDINATE
                    ? OptionalDouble.of(value)
                    : OptionalDouble.empty();
        } catch (NumberFormatException exception) {
            return OptionalDouble.empty();
        }
    }
}
