package eu.callatec.atlas.util;

public final class TextureIdentifierPath {
    private TextureIdentifierPath() {
    }

    /**
     * Keeps a-z, 0-9, '.' and '-' and writes every other character as '_' + hex code + '_'
     * ("tile:W:2" gives "tile_3a__57__3a_2"). '_' only ever starts or ends an escape, so distinct
     * keys give distinct paths, and upper case never folds into lower case.
     */
    public static String encode(String key) {
        String value = key == null ? "" : key;
        StringBuilder path = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character >= 'a' && character <= 'z') || (character >= '0' && character <= '9')
                    || character == '.' || character == '-') {
                path.append(character);
            } else {
                path.append('_').append(Integer.toHexString(character)).append('_');
            }
        }
        return path.toString();
    }
}
