/*
 * Describes one community entry. The constructor trims every text field and turns null into an
 * empty string, so readers never need null checks on text.
 */
package eu.callatec.atlas.model;

import java.util.List;

public record CommunityEntry(String id, String type, String world, String name, String description,
		String owner, Integer foundingYear, String contact, String discordUrl, int x, int z,
		String icon, List<String> tags, boolean featured, boolean showOnMap,
		String approvedBy, String updatedAt) {
	public CommunityEntry {
		id = clean(id);
		type = clean(type);
		world = clean(world);
		name = clean(name);
		description = clean(description);
		owner = clean(owner);
		contact = clean(contact);
		discordUrl = clean(discordUrl);
		icon = clean(icon);
		tags = tags == null ? List.of() : List.copyOf(tags);
		approvedBy = clean(approvedBy);
		updatedAt = clean(updatedAt);
	}

	/**
	 * Only description, owner, founding year and contact count as details; name, tags and location
	 * do not.
	 */
	public boolean hasDetails() {
		return !this.description.isBlank() || !this.owner.isBlank() || this.foundingYear != null
			|| !this.contact.isBlank();
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}
}
