package eu.callatec.atlas.api;

import com.google.gson.Gson;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.util.SafeFileOperations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import net.fabricmc.loader.api.FabricLoader;

/**
 * The signed-in official map session, stored as JSON in the Fabric config directory. The token
 * grants the account's rights, so the file is kept readable by its owner alone where the file
 * system has permissions.
 */
public record OfficialMapCredentials(String token, String username) {
    private static final Gson GSON = new Gson();
    private static final String FILE_NAME = "agonia-atlas-session.json";
    private static final long MAX_SESSION_BYTES = 16_384L;

    /**
     * A missing, unreadable or malformed file gives empty credentials.
     */
    public static OfficialMapCredentials load() {
        Path path = path();
        if (!Files.exists(path)) {
            return new OfficialMapCredentials(null, null);
        }
        try {
            OfficialMapCredentials stored = GSON.fromJson(SafeFileOperations.readUtf8(path, MAX_SESSION_BYTES), OfficialMapCredentials.class);
            return stored == null ? new OfficialMapCredentials(null, null) : stored;
        } catch (IOException | RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to load the official map session {}", path, exception);
            return new OfficialMapCredentials(null, null);
        }
    }

    public boolean present() {
        return token != null && !token.isBlank();
    }

    /**
     * Returns false when the session could not be written, or could not be limited to the owner
     * on a file system that supports it; the stored copy is then removed.
     */
    public boolean save() {
        Path path = path();
        try {
            SafeFileOperations.writeUtf8Atomically(path, GSON.toJson(this));
            if (Files.getFileStore(path).supportsFileAttributeView("posix")) {
                Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rw-------"));
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to save the official map session {}", path, exception);
            clear();
            return false;
        }
    }

    public static boolean clear() {
        try {
            Files.deleteIfExists(path());
            return true;
        } catch (IOException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to delete the official map session", exception);
            return false;
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
    }
}
