package eu.callatec.atlas.util;

import java.util.Locale;
import java.util.Set;

/**
 * Account functions and Rich Presence are allowed only on Agonia's own servers, never in
 * singleplayer.
 */
public final class ServerAccessPolicy {
    private static final Set<String> APPROVED_HOSTS = Set.of("first-server.example", "second-server.example");
    private static final int DEFAULT_PORT = 25565;

    private ServerAccessPolicy() {
    }

    public enum Mode {
        INTEGRATED_SINGLEPLAYER,
        APPROVED_SERVER,
        OTHER_SERVER,
        NONE
    }

    /**
     * connectionKey is "host:port" with the host lower-cased and the default port filled in, so
     * a change of server changes the key; null in singleplayer or without a server.
     */
    public record Access(Mode mode, String connectionKey) {
        public boolean authenticationAllowed() {
            return this.mode == Mode.APPROVED_SERVER;
        }
    }

    /**
     * serverAddress is the address the game connected to (ServerData.ip), e.g.
     * "First-Server.example" or "first-server.example:25565".
     */
    public static Access resolve(String serverAddress, boolean singleplayer) {
        if (singleplayer) {
            return new Access(Mode.INTEGRATED_SINGLEPLAYER, null);
        }
        String address = serverAddress == null ? "" : serverAddress.trim().toLowerCase(Locale.ROOT);
        if (address.isEmpty()) {
            return new Access(Mode.NONE, null);
        }
        int colon = address.lastIndexOf(':');
        // Colons inside "[::1]" or in a bare IPv6 literal do not separate a port.
        boolean hasPort = colon > address.lastIndexOf(']') && (address.startsWith("[") || address.indexOf(':') == colon);
        String host = hasPort ? address.substring(0, colon) : address;
        int port = hasPort ? parsePort(address.substring(colon + 1)) : DEFAULT_PORT;
        if (host.endsWith(".")) {
            // "first-server.example." names the same host.
            host = host.substring(0, host.length() - 1);
        }
        if (host.isEmpty() || port < 0) {
            return new Access(Mode.OTHER_SERVER, address);
        }
        boolean approved = APPROVED_HOSTS.contains(host) && port == DEFAULT_PORT;
        return new Access(approved ? Mode.APPROVED_SERVER : Mode.OTHER_SERVER, host + ":" + port);
    }

    private static int parsePort(String port) {
        try {
            int value = Integer.parseInt(port);
            return value >= 1 && value <= 65535 ? value : -1;
        } catch (NumberFormatException exception) {
            return -1;
        }
    }
}
