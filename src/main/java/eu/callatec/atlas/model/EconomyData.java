/*
 * Top-level economy payload holding a list of companies; null text becomes empty and the list is
 * copied immutably.
 */
package eu.callatec.atlas.model;

import java.util.List;

public record EconomyData(int schemaVersion, String updatedAt, String source, List<EconomyCompany> companies) {
	public EconomyData {
		updatedAt = clean(updatedAt);
		source = clean(source);
		companies = companies == null ? List.of() : List.copyOf(companies);
	}

	public static EconomyData empty() {
		return new EconomyData(1, "", "", List.of());
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}
}
