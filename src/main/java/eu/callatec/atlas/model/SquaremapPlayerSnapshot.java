/*
 * Plain data for one player's reported position and state.
 */
package eu.callatec.atlas.model;

import java.util.UUID;

public record SquaremapPlayerSnapshot(String name, UUID uuid, String world, double x, double y, double z, float yaw,
		double health, int armor) {
}
