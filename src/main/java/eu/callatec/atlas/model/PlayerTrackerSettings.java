/*
 * Holds the player-tracker options.
 */
package eu.callatec.atlas.model;

public record PlayerTrackerSettings(boolean enabled, int updateInterval, boolean showHeads, String headsUrl) {
	public boolean hasHeadSupport() {
		// Heads are usable only when tracking is enabled, heads are on and the URL is non-blank.
		return this.enabled && this.showHeads && this.headsUrl != null && !this.headsUrl.isBlank();
	}
}
