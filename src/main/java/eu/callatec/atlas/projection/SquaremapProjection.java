package eu.callatec.atlas.projection;

import eu.callatec.atlas.model.SquaremapWorldSettings;

/**
 * Squaremap's scale: at zoom == maxZoom one block is one pixel, each level below halves it and
 * each level above doubles it. Screen coordinates are relative to the viewport's top-left corner,
 * with the camera at the viewport centre and north (-Z) up.
 */
public final class SquaremapProjection {
    /** Squaremap's tile width when the root settings give none. */
    public static final int DEFAULT_TILE_SIZE = 512;

    public record ScreenPoint(double x, double y) {
    }

    public record WorldPoint(double x, double z) {
    }

    /**
     * Tiles covering a viewport: native zoom {@code nativeZoom}, tile x in minTileX..maxTileX and
     * y in minTileY..maxTileY (inclusive). Tile (x, y) covers blocks [x * blocksPerTile,
     * (x + 1) * blocksPerTile) in X and the same in Z; its top-left corner is
     * worldToScreen(x * blocksPerTile, y * blocksPerTile, ...) and it is tileScreenSize pixels wide.
     * Fetch it as tiles/&lt;world&gt;/&lt;nativeZoom&gt;/&lt;x&gt;_&lt;y&gt;.png (MapRepository.getTile/requestTile).
     */
    public record TileRange(int nativeZoom, int minTileX, int maxTileX, int minTileY, int maxTileY,
            double blocksPerTile, double tileScreenSize) {
    }

    /** Screen pixels per block at a view zoom: 2^(zoom - maxZoom). */
    public double pixelsPerBlock(int zoom, SquaremapWorldSettings settings) {
        return Math.pow(2.0, zoom - settings.maxZoom());
    }

    public ScreenPoint worldToScreen(double x, double z, double cameraX, double cameraZ, int zoom,
            SquaremapWorldSettings settings, int viewportWidth, int viewportHeight) {
        double scale = pixelsPerBlock(zoom, settings);
        return new ScreenPoint(
                viewportWidth / 2.0 + (x - cameraX) * scale,
                viewportHeight / 2.0 + (z - cameraZ) * scale
        );
    }

    /** Inverse of worldToScreen: the world X/Z under a viewport-relative screen point. */
    public WorldPoint screenToWorld(double screenX, double screenY, double cameraX, double cameraZ, int zoom,
            SquaremapWorldSettings settings, int viewportWidth, int viewportHeight) {
        double scale = pixelsPerBlock(zoom, settings);
        return new WorldPoint(
                cameraX + (screenX - viewportWidth / 2.0) / scale,
                cameraZ + (screenY - viewportHeight / 2.0) / scale
        );
    }

    /**
     * The native tiles covering the viewport. Tiles exist only for zoom 0..maxZoom, so a view zoom
     * outside that range uses the nearest native level, scaled. tileSize comes from
     * SquaremapRootSettings.tileSize(); zero or less means {@link #DEFAULT_TILE_SIZE}.
     */
    public TileRange tileRange(double cameraX, double cameraZ, int zoom, SquaremapWorldSettings settings,
            int tileSize, int viewportWidth, int viewportHeight) {
        int size = tileSize > 0 ? tileSize : DEFAULT_TILE_SIZE;
        int nativeZoom = Math.max(0, Math.min(settings.maxZoom(), zoom));
        double blocksPerTile = size * Math.pow(2.0, settings.maxZoom() - nativeZoom);
        WorldPoint topLeft = screenToWorld(0, 0, cameraX, cameraZ, zoom, settings, viewportWidth, viewportHeight);
        WorldPoint bottomRight = screenToWorld(viewportWidth, viewportHeight, cameraX, cameraZ, zoom, settings,
                viewportWidth, viewportHeight);
        return new TileRange(
                nativeZoom,
                (int) Math.floor(topLeft.x() / blocksPerTile),
                (int) Math.floor(bottomRight.x() / blocksPerTile),
                (int) Math.floor(topLeft.z() / blocksPerTile),
                (int) Math.floor(bottomRight.z() / blocksPerTile),
                blocksPerTile,
                blocksPerTile * pixelsPerBlock(zoom, settings)
        );
    }
}
