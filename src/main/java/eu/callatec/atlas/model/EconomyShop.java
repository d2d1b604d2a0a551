/*
 * Records a shop's world and block position, with trimmed text.
 */
package eu.callatec.atlas.model;

public record EconomyShop(String id, String name, String world, int x, int y, int z) {
	public EconomyShop {
		id = clean(id);
		name = clean(name);
		world = clean(world);
	}

	/**
	 * Uses only x and z, ignoring y; compare the result against a squared radius. A shop at x 3, z
	 * 4 measured from (0, 0) gives 25.
	 */
	public double distanceSquared(double otherX, double otherZ) {
		double dx = this.x - otherX;
		double dz = this.z - otherZ;
		return dx * dx + dz * dz;
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}
}
