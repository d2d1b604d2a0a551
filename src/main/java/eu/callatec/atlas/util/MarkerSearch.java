package eu.callatec.atlas.util;

import eu.callatec.atlas.model.MarkerLayer;
import eu.callatec.atlas.model.SquaremapMarker;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public final class MarkerSearch {
    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");

    private MarkerSearch() {
    }

    /**
     * Lower case without diacritics, trimmed, inner whitespace collapsed: " Företag  Övrigt "
     * gives "foretag ovrigt". Null gives "".
     */
    public static String normalize(String value) {
        if (value == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(value.toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
        String stripped = COMBINING_MARKS.matcher(decomposed).replaceAll("");
        return WHITESPACE.matcher(stripped.trim()).replaceAll(" ");
    }

    /**
     * A blank query returns the layers as given. Otherwise a layer whose name matches keeps all its
     * markers, other layers keep the markers whose label matches, and layers left empty are
     * dropped.
     */
    public static List<MarkerLayer> filter(List<MarkerLayer> layers, String query) {
        String normalizedQuery = normalize(query);
        if (normalizedQuery.isEmpty()) {
            return layers;
        }
        List<MarkerLayer> result = new ArrayList<>();
        for (MarkerLayer layer : layers) {
            if (normalize(layer.name()).contains(normalizedQuery)) {
                if (!layer.markers().isEmpty()) {
                    result.add(layer);
                }
                continue;
            }
            List<SquaremapMarker> matches = new ArrayList<>();
            for (SquaremapMarker marker : layer.markers()) {
                if (normalize(marker.label()).contains(normalizedQuery)) {
                    matches.add(marker);
                }
            }
            if (!matches.isEmpty()) {
                result.add(new MarkerLayer(layer.id(), layer.name(), layer.hidden(), layer.controllable(),
                        layer.zIndex(), layer.timestamp(), layer.order(), List.copyOf(matches)));
            }
        }
        return List.copyOf(result);
    }
}
