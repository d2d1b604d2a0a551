/*
 * A player's rank flags and labels.
 */
package eu.callatec.atlas.model;

public record PlayerRankInfo(String prime, boolean veteran,
		String role, boolean owner) {
	public static PlayerRankInfo empty() {
		return new PlayerRankInfo(null, false, null, false);
	}

	/**
	 * True for owner, veteran, or a non-blank prime or role; empty() always returns false.
	 */
	public boolean hasAnyRank() {
		return this.owner || this.veteran || (this.prime != null && !this.prime.isBlank())
			|| (this.role != null && !this.role.isBlank());
	}
}
