/*
 * Sorts a label by checking whether its MarkerSearch-normalized form contains any word from one of
 * four fixed lists. A null label matches none of them, and one label can match several lists.
 */
package eu.callatec.atlas.util;

import java.util.List;

/**
 * Guesses what a marker is from its label, in Swedish and English. Words are matched inside the
 * normalized label so Swedish compounds such as "klädbutik" count too.
 */
public final class MarkerClassifier {
    private static final List<String> CASINO_WORDS = List.of("casino", "kasino");
    /**
     * The words are written without diacritics ("affar", "foretag") because labels are compared
     * after normalize strips them, so "Affär" matches.
     */
    private static final List<String> COMMERCIAL_WORDS = List.of(
            "shop", "butik", "affar", "handel", "foretag", "company", "market", "marknad", "store");
    private static final List<String> POINT_OF_INTEREST_WORDS = List.of(
            "portal", "landmark", "monument", "museum", "sevardhet", "staty", "statue", "utsikt", "ruin");
    /**
     * A label such as "End Portal" also passes isPointOfInterestLabel, through "portal".
     */
    private static final List<String> END_PORTAL_WORDS = List.of("end portal", "endportal");

    private MarkerClassifier() {
    }

    public static boolean isCasinoLabel(String label) {
        return containsAny(label, CASINO_WORDS);
    }

    public static boolean isCommercialLabel(String label) {
        return containsAny(label, COMMERCIAL_WORDS);
    }

    public static boolean isPointOfInterestLabel(String label) {
        return containsAny(label, POINT_OF_INTEREST_WORDS);
    }

    public static boolean isEndPortalLabel(String label) {
        return containsAny(label, END_PORTAL_WORDS);
    }

    private static boolean containsAny(String label, List<String> words) {
        if (label == null) {
            return false;
        }
        // Normalizing also collapses inner whitespace, so "End   Portal" matches "end portal".
        String normalized = MarkerSearch.normalize(label);
        for (String word : words) {
            if (normalized.contains(word)) {
                return true;
            }
        }
        return false;
    }
}
