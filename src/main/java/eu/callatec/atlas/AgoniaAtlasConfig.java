/*
 * Reads the client settings from a JSON file in the Fabric config directory and returns them as an
 * immutable record. When the file is absent, the defaults are written there and returned. When it
 * cannot be read or parsed, the defaults are returned and the file is left as it is. A parsed file
 * always passes through normalize, which replaces each out-of-range number, malformed URL or
 * unusable keybind with its default. The other fields are kept as read.
 */
package eu.callatec.atlas;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.callatec.atlas.util.SafeFileOperations;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public record AgoniaAtlasConfig(
    String baseUrl,
    String openKeybind,
    boolean showPlayersByDefault,
    boolean enablePlayerHeads,
    boolean diskCacheEnabled,
    int diskCacheMb,
    int memoryTileBudget,
    int playersPollSeconds,
    int markersPollSeconds,
    boolean communityDataEnabled,
    String communityDataUrl,
    int communityDataPollMinutes,
    boolean economyDataEnabled,
    String economyDataUrl,
    int economyDataPollMinutes
) {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE_NAME = "agonia-atlas.json";
    /**
     * Caps the bytes read from the config file at 64 KiB (65,536).
     */
    private static final long MAX_CONFIG_BYTES = 64 * 1024L;

    /**
     * The values every normalized field falls back to. The first-run file written by load holds
     * exactly these.
     */
    public static AgoniaAtlasConfig defaults() {
        return new AgoniaAtlasConfig(
            "https://map.example/",
            "key.keyboard.m",
            true,
            true,
            true,
            256,
            256,
            2,
            30,
            true,
            "https://community.example/atlas/community-data.json",
            30,
            true,
            "https://community.example/atlas/economy-data.json",
            60
        );
    }

    /**
     * Must run after Fabric is set up, because it resolves the path through FabricLoader.
     */
    public static AgoniaAtlasConfig load() {
        Path path = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
        if (!Files.exists(path)) {
            AgoniaAtlasConfig defaults = defaults();
            defaults.save(path);
            return defaults;
        }

        try {
            AgoniaAtlasConfig config = GSON.fromJson(
                SafeFileOperations.readUtf8(path, MAX_CONFIG_BYTES),
                AgoniaAtlasConfig.class);
            // Gson yields null for an empty document, which is handled here as well as the normal
            // case. A parse or read error instead lands in the catch below.
            return config == null ? defaults() : normalize(config);
        } catch (IOException | RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to load {}, using defaults", path, exception);
            return defaults();
        }
    }

    /**
     * Rebuilds the record field by field. An enabled flag keeps its file value only when that
     * feed's URL key is present, since a null URL restores both the flag and the URL defaults.
     * Zero, as an int component gets when its key is missing, lies outside every range and so
     * becomes the default.
     */
    private static AgoniaAtlasConfig normalize(AgoniaAtlasConfig config) {
        AgoniaAtlasConfig defaults = defaults();
        return new AgoniaAtlasConfig(
            normalizeHttpsUrl(config.baseUrl(), defaults.baseUrl(), true),
            normalizeKeybind(config.openKeybind(), defaults.openKeybind()),
            config.showPlayersByDefault(),
            config.enablePlayerHeads(),
            config.diskCacheEnabled(),
            bounded(config.diskCacheMb(), 16, 2048, defaults.diskCacheMb()),
            bounded(config.memoryTileBudget(), 32, 1024, defaults.memoryTileBudget()),
            bounded(config.playersPollSeconds(), 2, 300, defaults.playersPollSeconds()),
            bounded(config.markersPollSeconds(), 10, 3600, defaults.markersPollSeconds()),
            config.communityDataUrl() == null ? defaults.communityDataEnabled() : config.communityDataEnabled(),
            normalizeHttpsUrl(
                config.communityDataUrl(),
                defaults.communityDataUrl(),
                false),
            bounded(
                config.communityDataPollMinutes(),
                5,
                1440,
                defaults.communityDataPollMinutes()),
            config.economyDataUrl() == null ? defaults.economyDataEnabled() : config.economyDataEnabled(),
            normalizeHttpsUrl(
                config.economyDataUrl(),
                defaults.economyDataUrl(),
                false),
            bounded(
                config.economyDataPollMinutes(),
                5,
                1440,
                defaults.economyDataPollMinutes()));
    }

    /**
     * Inclusive range check that returns the fallback, not a clamp: with 16 to 2048, 4096 becomes
     * 256 rather than 2048, while 512 is kept.
     */
    private static int bounded(int value, int minimum, int maximum, int fallback) {
        return value >= minimum && value <= maximum ? value : fallback;
    }

    /**
     * Accepts only an absolute https URL with a host and no user info or fragment. A query is
     * refused as well when directory is true. On any rejection the fallback is returned unchecked.
     */
    private static String normalizeHttpsUrl(String value, String fallback, boolean directory) {
        // A null or blank value is replaced by the fallback before validation, so the fallback
        // goes through the same checks.
        String candidate = value == null || value.isBlank() ? fallback : value.trim();
        if (candidate.length() > 2048) {
            return fallback;
        }
        try {
            var uri = URI.create(candidate);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getHost().isBlank()
                || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null
                || (directory && uri.getRawQuery() != null)) {
                return fallback;
            }
            String normalized = uri.toASCIIString();
            return directory && !normalized.endsWith("/") ? normalized + "/" : normalized;
        } catch (IllegalArgumentException exception) {
            return fallback;
        }
    }

    /**
     * Rejects null, blank, over-128-character values and any value containing whitespace or a
     * control character. The format of the key name itself is not checked.
     */
    private static String normalizeKeybind(String value, String fallback) {
        if (value == null || value.isBlank() || value.length() > 128) {
            return fallback;
        }
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))
                || Character.isWhitespace(value.charAt(index))) {
                return fallback;
            }
        }
        return value;
    }

    /**
     * Resolved under the game directory, not the config directory. It does not depend on any
     * record field.
     */
    public Path cacheDirectory() {
        return FabricLoader.getInstance().getGameDir().resolve("agonia-atlas-cache");
    }

    /**
     * A write failure is only logged, so load still returns the defaults for this session.
     */
    private void save(Path path) {
        try {
            SafeFileOperations.writeUtf8Atomically(path, GSON.toJson(this));
        } catch (IOException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to save config {}", path, exception);
        }
    }
}
