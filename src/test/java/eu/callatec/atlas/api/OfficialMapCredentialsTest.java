/*
 * Saves a session through OfficialMapCredentials under the game folder named by fabric.gameDir,
 * then checks that the file is owner-only, that broken or oversized content loads as no session,
 * and that save and clear report false when the path cannot be written.
 */
package eu.callatec.atlas.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfficialMapCredentialsTest {
    @Test
    void savesOwnerOnlyAndABrokenFileGivesNoSessionAndAnUnwritableOneIsReported(@TempDir Path dir) throws IOException {
        System.setProperty("fabric.gameDir", dir.toString());
        Path file = dir.resolve("config/agonia-atlas-session.json");
        OfficialMapCredentials credentials = new OfficialMapCredentials("token-1", "Steve_Tester");
        assertTrue(credentials.save());
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file));
        // Malformed JSON, a JSON null, an array and a 20,000-character token must each load as
        // absent.
        for (String content : List.of("{not json", "null", "[1]", "{\"token\":\"" + "a".repeat(20_000) + "\"}")) {
            Files.writeString(file, content);
            assertFalse(OfficialMapCredentials.load().present(), content);
        }
        Files.delete(file);
        // A folder in the file's place cannot be replaced.
        Files.createDirectories(file.resolve("blocker"));
        assertFalse(credentials.save());
        assertFalse(OfficialMapCredentials.clear());
    }
}
