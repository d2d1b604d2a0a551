// Stand-in for the Agonia server's Atlas account API: login approved by a chat command, sessions and marker ratings, kept in
// memory; sessions are also kept in the game folder, as the real server keeps them while the player's game restarts.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import eu.callatec.atlas.util.OfficialMapAuthProtocol;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class StandInAccounts {
    private static final long LOGIN_TIMEOUT_MILLIS = 180_000L;
    private static final Gson GSON = new Gson();

    private final Path dataDir;
    private final Path sessionsFile;
    private final SecureRandom random = new SecureRandom();
    /** Pending logins by challenge. */
    private final Map<String, Login> logins = new ConcurrentHashMap<>();
    /** Live tokens and the player each belongs to. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Marker key, then player name, then stars. */
    private final Map<String, Map<String, Integer>> ratings = new ConcurrentHashMap<>();

    private static final class Login {
        final String username;
        final long expiresAt = System.currentTimeMillis() + LOGIN_TIMEOUT_MILLIS;
        volatile String status = "pending";
        volatile String token;
        volatile String approvedName;

        Login(String username) {
            this.username = username;
        }
    }

    StandInAccounts(Path dataDir, Path workDir) throws IOException {
        this.dataDir = dataDir;
        sessionsFile = workDir.resolve("standin-sessions.json");
        if (Files.isRegularFile(sessionsFile)) {
            JsonParser.parseString(Files.readString(sessionsFile)).getAsJsonObject().entrySet()
                    .forEach(entry -> sessions.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }

    /** What the game server gets from a player's connection (command without the slash). */
    void receiveCommand(String playerName, String command) {
        logins.forEach((challenge, login) -> {
            if (!"pending".equals(login.status) || !command.equals(OfficialMapAuthProtocol.createLoginCommand(challenge))) {
                return;
            }
            // A challenge typed by someone else must not sign in the player who asked for it.
            if (!login.username.equalsIgnoreCase(playerName)) {
                login.status = "denied";
                return;
            }
            login.token = newToken(32);
            login.approvedName = playerName;
            sessions.put(login.token, playerName);
            saveSessions();
            login.status = "approved";
        });
    }

    void handle(HttpExchange exchange, String endpoint) throws IOException {
        String method = exchange.getRequestMethod();
        Map<String, String> form = decode("POST".equals(method)
                ? new String(exchange.getRequestBody().readNBytes(64 * 1024), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        String token = form.getOrDefault("token", "");
        String sessionPlayer = sessions.get(token);
        switch (method + " " + endpoint) {
            case "POST login" -> login(exchange, form.getOrDefault("username", ""));
            case "GET poll" -> reply(exchange, 200, poll(form.getOrDefault("id", "")));
            case "POST session" -> reply(exchange, 200, sessionPlayer != null
                    ? Map.of("valid", true, "username", sessionPlayer)
                    : Map.of("valid", false));
            case "POST rate" -> rate(exchange, sessionPlayer, form.getOrDefault("marker", ""), form.getOrDefault("stars", ""));
            case "POST logout" -> {
                sessions.remove(token);
                saveSessions();
                reply(exchange, 200, Map.of("ok", true));
            }
            default -> reply(exchange, 404, Map.of("error", "Okänd förfrågan"));
        }
    }

    private void login(HttpExchange exchange, String username) throws IOException {
        if (!username.matches("[A-Za-z0-9_]{1,16}")) {
            reply(exchange, 400, Map.of("error", "Ogiltigt Minecraft-namn"));
            return;
        }
        logins.values().removeIf(login -> System.currentTimeMillis() > login.expiresAt);
        String challenge = newToken(18);
        logins.put(challenge, new Login(username));
        reply(exchange, 200, Map.of("id", challenge));
    }

    private Map<String, Object> poll(String challenge) throws IOException {
        Login login = logins.get(challenge);
        if (login == null) {
            return Map.of("status", "unknown");
        }
        if ("pending".equals(login.status) && System.currentTimeMillis() > login.expiresAt) {
            logins.remove(challenge);
            return Map.of("status", "expired");
        }
        if ("pending".equals(login.status) && !isOnline(login.username)) {
            logins.remove(challenge);
            return Map.of("status", "offline");
        }
        if ("approved".equals(login.status)) {
            logins.remove(challenge);
            return Map.of("status", "approved", "token", login.token, "username", login.approvedName);
        }
        if ("denied".equals(login.status)) {
            logins.remove(challenge);
        }
        return Map.of("status", login.status);
    }

    private void rate(HttpExchange exchange, String player, String markerKey, String starsText) throws IOException {
        if (player == null) {
            reply(exchange, 401, Map.of("error", "Sessionen har gått ut"));
            return;
        }
        if (!starsText.matches("[1-5]")) {
            reply(exchange, 400, Map.of("error", "Betyget måste vara 1 till 5"));
            return;
        }
        int stars = Integer.parseInt(starsText);
        JsonObject marker = officialMarker(markerKey);
        if (marker == null || !marker.has("rateable") || !marker.get("rateable").getAsBoolean()) {
            reply(exchange, 404, Map.of("error", "Markören kan inte betygsättas"));
            return;
        }
        Map<String, Integer> byPlayer = ratings.computeIfAbsent(markerKey, key -> new ConcurrentHashMap<>());
        byPlayer.put(player, stars);
        // The sample's average and count stand for other players' earlier ratings.
        int count = marker.has("count") ? marker.get("count").getAsInt() : 0;
        double total = count > 0 && marker.has("avg") ? marker.get("avg").getAsDouble() * count : 0.0D;
        for (int value : byPlayer.values()) {
            total += value;
            count++;
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("ok", true);
        answer.put("mine", stars);
        answer.put("avg", Math.round(total / count * 100.0D) / 100.0D);
        answer.put("count", count);
        reply(exchange, 200, answer);
    }

    private JsonObject officialMarker(String key) throws IOException {
        Path file = dataDir.resolve("agonia-markers.json");
        if (Files.isRegularFile(file)) {
            for (JsonElement element : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
                if (key.equals(element.getAsJsonObject().get("key").getAsString())) {
                    return element.getAsJsonObject();
                }
            }
        }
        return null;
    }

    /** Online means shown in the map's player list, which lists everyone connected. */
    private boolean isOnline(String username) throws IOException {
        Path file = dataDir.resolve("tiles").resolve("players.json");
        if (Files.isRegularFile(file)) {
            for (JsonElement player : JsonParser.parseString(Files.readString(file)).getAsJsonObject().getAsJsonArray("players")) {
                if (username.equalsIgnoreCase(player.getAsJsonObject().get("name").getAsString())) {
                    return true;
                }
            }
        }
        return false;
    }

    private synchronized void saveSessions() {
        try {
            Files.writeString(sessionsFile, GSON.toJson(sessions));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    private String newToken(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static Map<String, String> decode(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        StandInServer.send(exchange, status, "application/json; charset=utf-8",
                GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }
}
