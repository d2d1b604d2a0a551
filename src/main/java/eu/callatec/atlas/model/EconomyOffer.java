/*
 * Holds one item offer with trimmed names.
 */
package eu.callatec.atlas.model;

public record EconomyOffer(String minecraftId, String swedishName, String englishName, double price, int quantity) {
	public EconomyOffer {
		minecraftId = clean(minecraftId);
		swedishName = clean(swedishName);
		englishName = clean(englishName);
		// A negative price or quantity is raised to 0, e.g. -5 becomes 0.
		price = Math.max(0D, price);
		quantity = Math.max(0, quantity);
	}

	public String displayName() {
		return displayName("");
	}

	/**
	 * For "en_us" (the code is trimmed and case is ignored), a non-blank English name wins;
	 * otherwise the order is Swedish, then English, then the raw minecraftId.
	 */
	public String displayName(String languageCode) {
		if ("en_us".equalsIgnoreCase(clean(languageCode)) && !this.englishName.isBlank()) {
			return this.englishName;
		}
		if (!this.swedishName.isBlank()) {
			return this.swedishName;
		}
		if (!this.englishName.isBlank()) {
			return this.englishName;
		}
		return this.minecraftId;
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}
}
