/*
 * Holds one world's zoom, spawn and update settings.
 */
package eu.callatec.atlas.model;

public record SquaremapWorldSettings(String worldId, int spawnX, int spawnZ, int defaultZoom, int maxZoom,
		int extraZoom, int markerUpdateInterval, int tileUpdateInterval,
		PlayerTrackerSettings playerTracker) {
	/**
	 * A negative extraZoom counts as 0; maxZoom 3 with extraZoom 2 gives a view range of -2..5.
	 */
	public int minZoom() {
		return -Math.max(0, this.extraZoom);
	}

	public int maxViewZoom() {
		return this.maxZoom + Math.max(0, this.extraZoom);
	}
}
