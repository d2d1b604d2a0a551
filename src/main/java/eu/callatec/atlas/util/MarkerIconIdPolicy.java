package eu.callatec.atlas.util;

import java.util.regex.Pattern;

public final class MarkerIconIdPolicy {
    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_.-]{1,128}");

    private MarkerIconIdPolicy() {
    }

    /**
     * The id is pasted into baseUrl + "images/icon/registered/" + id + ".png", so it must stay one
     * plain path segment: letters, digits, '_', '.' and '-', no "..".
     */
    public static boolean isSafe(String iconId) {
        return iconId != null && SAFE_ID.matcher(iconId).matches() && !iconId.contains("..");
    }
}
