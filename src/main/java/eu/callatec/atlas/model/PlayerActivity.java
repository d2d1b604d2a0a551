/*
 * Maps activity ids to constants.
 */
package eu.callatec.atlas.model;

import java.util.Locale;
import java.util.Optional;

public enum PlayerActivity {
	ELYTRA("elytra"),
	MINECART("minecart"),
	BOAT("boat"),
	RIDING("riding");

	private final String id;

	PlayerActivity(String id) {
		this.id = id;
	}

	public String id() {
		return this.id;
	}

	/**
	 * Returns empty for null or blank input; otherwise it strips and lower-cases with Locale.ROOT,
	 * so " Elytra " finds ELYTRA and an unknown id returns empty.
	 */
	public static Optional<PlayerActivity> fromId(String value) {
		if (value == null || value.isBlank()) {
			return Optional.empty();
		}

		String normalized = value.strip().toLowerCase(Locale.ROOT);
		for (PlayerActivity activity : values()) {
			if (activity.id.equals(normalized)) {
				return Optional.of(activity);
			}
		}
		return Optional.empty();
	}
}
