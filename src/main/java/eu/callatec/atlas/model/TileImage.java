/*
 * Holds one map tile's PNG bytes and its stale flag.
 */
package eu.callatec.atlas.model;

public record TileImage(String worldId, int zoom, int tileX, int tileY, byte[] pngBytes, boolean stale) {
	/**
	 * Example key: "tile:world:2:-1:3"; the bytes and the stale flag are left out of the key.
	 */
	public String cacheKey() {
		return "tile:" + this.worldId + ":" + this.zoom + ":" + this.tileX + ":" + this.tileY;
	}
}
