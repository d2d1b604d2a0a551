package eu.callatec.atlas.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;

public final class PlayerHeadUrlPolicy {
    private static final int MAX_URL_LENGTH = 2048;

    private PlayerHeadUrlPolicy() {
    }

    /**
     * Fills squaremap's heads_url template ({uuid}, {name}) with encoded values. Empty unless the
     * result is an https URL with a host and no user info, so a world's settings cannot point the
     * client at other schemes.
     */
    public static Optional<String> build(String headsUrl, UUID uuid, String name) {
        if (headsUrl == null || headsUrl.isBlank() || uuid == null) {
            return Optional.empty();
        }
        String url = headsUrl.trim()
                .replace("{uuid}", encode(uuid.toString()))
                .replace("{name}", encode(name == null ? "" : name));
        if (url.length() > MAX_URL_LENGTH) {
            return Optional.empty();
        }
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isBlank()
                    || uri.getRawUserInfo() != null) {
                return Optional.empty();
            }
            return Optional.of(uri.toASCIIString());
        } catch (URISyntaxException exception) {
            return Optional.empty();
        }
    }

    private static String encode(String value) {
        // URLEncoder writes form encoding; a path needs %20 rather than '+'.
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
