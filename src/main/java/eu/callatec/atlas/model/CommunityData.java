/*
 * Holds a versioned list of community entries, with null inputs normalised to empty values.
 */
package eu.callatec.atlas.model;

import java.util.List;

public record CommunityData(int schemaVersion, String updatedAt, List<CommunityEntry> entries) {
	/**
	 * List.copyOf gives an immutable copy and throws if entries holds a null element.
	 */
	public CommunityData {
		updatedAt = updatedAt == null ? "" : updatedAt;
		entries = entries == null ? List.of() : List.copyOf(entries);
	}

	public static CommunityData empty() {
		return new CommunityData(1, "", List.of());
	}
}
