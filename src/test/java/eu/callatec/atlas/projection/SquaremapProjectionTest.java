package eu.callatec.atlas.projection;

import eu.callatec.atlas.model.SquaremapWorldSettings;
import eu.callatec.atlas.projection.SquaremapProjection.TileRange;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SquaremapProjectionTest {
    private final SquaremapProjection projection = new SquaremapProjection();
    private final SquaremapWorldSettings settings = new SquaremapWorldSettings("w", 0, 0, 3, 3, 2, 1, 1, null);

    @Test
    void worldToScreenScalesPerZoomAndInvertsExactly() {
        // Pixels per block 2^(zoom - maxZoom 3); camera at the centre, north up.
        int[] zooms = {3, 5, 1};
        double[] scales = {1, 4, 0.25};
        for (int i = 0; i < zooms.length; i++) {
            var point = projection.worldToScreen(110, 90, 100, 100, zooms[i], settings, 640, 360);
            assertEquals(new SquaremapProjection.ScreenPoint(320 + 10 * scales[i], 180 - 10 * scales[i]), point);
            var world = projection.screenToWorld(point.x(), point.y(), 100, 100, zooms[i], settings, 640, 360);
            assertEquals(new SquaremapProjection.WorldPoint(110, 90), world);
        }
    }

    @Test
    void tileRangeUsesNearestNativeZoomOutsideZeroToMaxZoom() {
        // Above maxZoom: maxZoom's tiles (default 512) drawn 4x larger.
        assertEquals(new TileRange(3, -1, 0, -1, 0, 512, 2048), projection.tileRange(0, 0, 5, settings, 0, 640, 360));
        // Below 0: zoom 0's 4096-block tiles at half size; view +-5120 x +-2880.
        assertEquals(new TileRange(0, -2, 1, -1, 0, 4096, 256), projection.tileRange(0, 0, -1, settings, 512, 640, 360));
        // Zoom 1, 256-pixel tiles of 1024 blocks; view 720..3280 x -3720..-2280.
        assertEquals(new TileRange(1, 0, 3, -4, -3, 1024, 256), projection.tileRange(2000, -3000, 1, settings, 256, 640, 360));
    }
}
