// Stand-in for Fabric Loader's FabricLoader, so the mod runs without the game.
package net.fabricmc.loader.api;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    // Read on every call so tests can point the game folder at a temporary directory.
    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "run"));
    }

    public Path getConfigDir() {
        Path dir = getGameDir().resolve("config");
        try {
            Files.createDirectories(dir);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return dir;
    }
}
