package eu.callatec.atlas.util;

import java.util.Optional;
import java.util.regex.Pattern;

/**
 * The login handshake: the official map hands out a challenge, the client sends it to the game
 * server as a chat command from the player's own connection, and the server approves the login.
 */
public final class OfficialMapAuthProtocol {
    private static final String LOGIN_COMMAND = "atlas login ";
    // Letters, digits, '-' and '_' only, so the challenge cannot add arguments or commands.
    private static final Pattern CHALLENGE = Pattern.compile("[A-Za-z0-9_-]{8,128}");

    private OfficialMapAuthProtocol() {
    }

    /**
     * The command without its slash, e.g. "atlas login 3f9c2a7d". Throws IllegalArgumentException
     * for a challenge that validatedChallenge would refuse.
     */
    public static String createLoginCommand(String challenge) {
        return LOGIN_COMMAND + validatedChallenge(challenge)
                .orElseThrow(() -> new IllegalArgumentException("Invalid login challenge"));
    }

    public static Optional<String> validatedChallenge(String challenge) {
        return challenge != null && CHALLENGE.matcher(challenge).matches() ? Optional.of(challenge) : Optional.empty();
    }
}
