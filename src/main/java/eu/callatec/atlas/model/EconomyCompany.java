/*
 * Groups a company's shops and offers, with immutable lists and trimmed text.
 */
package eu.callatec.atlas.model;

import java.util.List;

public record EconomyCompany(String id, String name, List<EconomyShop> shops, List<EconomyOffer> offers) {
	public EconomyCompany {
		id = clean(id);
		name = clean(name);
		shops = shops == null ? List.of() : List.copyOf(shops);
		offers = offers == null ? List.of() : List.copyOf(offers);
	}

	/**
	 * Returns the first offer whose trimmed id equals the argument exactly, or null; " stone"
	 * never matches because stored ids are trimmed.
	 */
	public EconomyOffer offer(String minecraftId) {
		if (minecraftId == null) {
			return null;
		}
		return this.offers.stream()
			.filter(offer -> minecraftId.equals(offer.minecraftId()))
			.findFirst()
			.orElse(null);
	}

	private static String clean(String value) {
		return value == null ? "" : value.trim();
	}
}
