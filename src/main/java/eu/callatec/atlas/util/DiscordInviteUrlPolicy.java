/*
 * Checks a link string against Discord's two invite URL forms and rebuilds it from the checked
 * host and code, so parse returns either empty or a canonical invite link.
 */
package eu.callatec.atlas.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Community entries come from a shared file, so only plain Discord invite links may be opened.
 */
public final class DiscordInviteUrlPolicy {
    /**
     * An invite code is 2 to 32 ASCII letters, digits or hyphens, and any other path segment is
     * rejected.
     */
    private static final Pattern CODE = Pattern.compile("[A-Za-z0-9-]{2,32}");
    private static final Pattern SHORT_PATH = Pattern.compile("/([^/]+)/?");
    /**
     * Both path patterns allow one trailing slash and capture the segment before it.
     */
    private static final Pattern INVITE_PATH = Pattern.compile("/invite/([^/]+)/?");

    private DiscordInviteUrlPolicy() {
    }

    /**
     * Accepts https://discord.gg/CODE and https://discord.com/invite/CODE (also with "www.") and
     * returns the canonical link; anything else is empty.
     */
    public static Optional<URI> parse(String value) {
        // The 256-character cap is checked on the raw value, before trimming.
        if (value == null || value.isBlank() || value.length() > 256) {
            return Optional.empty();
        }
        try {
            URI uri = new URI(value.trim());
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || uri.getRawPath() == null) {
                return Optional.empty();
            }
            String host = uri.getHost().toLowerCase(Locale.ROOT);
            host = host.startsWith("www.") ? host.substring(4) : host;
            Matcher path = switch (host) {
                case "discord.gg" -> SHORT_PATH.matcher(uri.getRawPath());
                case "discord.com" -> INVITE_PATH.matcher(uri.getRawPath());
                default -> null;
            };
            if (path == null || !path.matches() || !CODE.matcher(path.group(1)).matches()) {
                return Optional.empty();
            }
            return Optional.of(URI.create(host.equals("discord.gg")
                    ? "https://discord.gg/" + path.group(1)
                    : "https://discord.com/invite/" + path.group(1)));
        } catch (URISyntaxException exception) {
            // Text the URI parser rejects, such as text with inner spaces, gives empty.
            return Optional.empty();
        }
    }
}
