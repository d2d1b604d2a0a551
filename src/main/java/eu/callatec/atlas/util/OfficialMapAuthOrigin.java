package eu.callatec.atlas.util;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.AgoniaAtlasConfig;

import java.net.URI;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Account requests carry the session token, so they may only go to the official map's origin:
 * the scheme, host and port of the configured baseUrl.
 */
public final class OfficialMapAuthOrigin {
    // A relative path of plain segments; no '%' so encoded dots cannot slip through.
    private static final Pattern PATH = Pattern.compile("[A-Za-z0-9_.-]+(/[A-Za-z0-9_.-]+)*/?");
    private static final Pattern QUERY = Pattern.compile("[A-Za-z0-9_.~%=&+-]*");

    private OfficialMapAuthOrigin() {
    }

    /**
     * resolve("agonia/poll?id=abc") gives https://&lt;map host&gt;/agonia/poll?id=abc. Throws
     * IllegalArgumentException for absolute URLs, paths that climb out (..) or odd characters,
     * and IllegalStateException before the config is loaded.
     */
    public static URI resolve(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Missing official map path");
        }
        int queryStart = path.indexOf('?');
        String pathPart = queryStart < 0 ? path : path.substring(0, queryStart);
        String query = queryStart < 0 ? "" : path.substring(queryStart + 1);
        if (!PATH.matcher(pathPart).matches() || !QUERY.matcher(query).matches()) {
            throw new IllegalArgumentException("Refused official map path");
        }
        for (String segment : pathPart.split("/")) {
            if (segment.equals("..") || segment.equals(".")) {
                throw new IllegalArgumentException("Refused official map path");
            }
        }
        URI origin = origin();
        URI resolved = URI.create(origin + path);
        if (!"https".equals(resolved.getScheme()) || !origin.getRawAuthority().equals(resolved.getRawAuthority())) {
            throw new IllegalArgumentException("Refused official map path");
        }
        return resolved;
    }

    private static URI origin() {
        AgoniaAtlasConfig config = AgoniaAtlasMod.config();
        if (config == null) {
            throw new IllegalStateException("Agonia Atlas config is not loaded");
        }
        URI base = URI.create(config.baseUrl());
        if (!"https".equalsIgnoreCase(base.getScheme()) || base.getHost() == null) {
            throw new IllegalStateException("Official map base URL is not https");
        }
        String port = base.getPort() < 0 ? "" : ":" + base.getPort();
        return URI.create("https://" + base.getHost().toLowerCase(Locale.ROOT) + port + "/");
    }
}
