/*
 * Checks how loading config/agonia-atlas.json, under the folder named by fabric.gameDir, handles
 * bad input. Each bad value is fixed or replaced by its own default, and an unreadable file gives
 * the whole default record. The file itself is left as written. Results are read both after the
 * mod's initializer, through AgoniaAtlasMod.config(), and from AgoniaAtlasConfig.load() directly.
 */
package eu.callatec.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgoniaAtlasConfigTest {
    @Test
    void badValuesFallBackToTheirDefaultsAndABrokenFileIsLeftAlone(@TempDir Path dir) throws Exception {
        // Set before the mod starts, so the config is resolved inside the temporary folder and not
        // the real game folder.
        System.setProperty("fabric.gameDir", dir.toString());
        Path file = dir.resolve("config/agonia-atlas.json");
        Files.createDirectories(file.getParent());
        AgoniaAtlasConfig defaults = AgoniaAtlasConfig.defaults();
        String json = """
                {"baseUrl": " https://maps.example/sub ", "openKeybind": "key.keyboard.j", "showPlayersByDefault": false,
                 "enablePlayerHeads": true, "diskCacheEnabled": false, "diskCacheMb": 4096, "memoryTileBudget": 32,
                 "playersPollSeconds": 1, "markersPollSeconds": 3600, "communityDataEnabled": false,
                 "communityDataUrl": "http://plain.example/c.json", "communityDataPollMinutes": 5, "economyDataEnabled": true,
                 "economyDataUrl": "https://user@e.example/e.json", "economyDataPollMinutes": 1441}""";
        Files.writeString(file, json);
        new AgoniaAtlasMod().onInitialize();
        // Traced from the JSON: baseUrl is trimmed and gains a trailing slash, and diskCacheMb
        // 4096 comes back as 256. playersPollSeconds 1 becomes 2 and economyDataPollMinutes 1441
        // becomes 60. The plain-http community URL and the economy URL carrying user info both
        // give their defaults, while memoryTileBudget 32 and markersPollSeconds 3600 are kept.
        assertEquals(new AgoniaAtlasConfig("https://maps.example/sub/", "key.keyboard.j", false, true, false, 256, 32, 2,
                3600, false, defaults.communityDataUrl(), 5, true, defaults.economyDataUrl(), 60), AgoniaAtlasMod.config());

        // The replacements produce a base URL with a query, a key name containing spaces,
        // markersPollSeconds 9 and memoryTileBudget 1025; each of these four is expected to fall
        // back to its default.
        Files.writeString(file, json.replace(" https://maps.example/sub ", "https://maps.example/?q=1")
                .replace("key.keyboard.j", "key keyboard j").replace("3600", "9").replace(": 32,", ": 1025,"));
        AgoniaAtlasConfig config = AgoniaAtlasConfig.load();
        assertEquals(defaults.baseUrl(), config.baseUrl());
        assertEquals(defaults.openKeybind(), config.openKeybind());
        assertEquals(defaults.markersPollSeconds(), config.markersPollSeconds());
        assertEquals(defaults.memoryTileBudget(), config.memoryTileBudget());

        // Truncated JSON, a string where a number belongs, and an array instead of an object.
        for (String broken : new String[] {"{\"baseUrl\": ", "{\"diskCacheMb\": \"lots\"}", "[]"}) {
            Files.writeString(file, broken);
            new AgoniaAtlasMod().onInitialize();
            assertEquals(defaults, AgoniaAtlasMod.config());
            assertEquals(broken, Files.readString(file));
        }
    }
}
