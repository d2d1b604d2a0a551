package eu.callatec.atlas.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OfficialMapCredentialsTest {
    @TempDir
    Path dir;
    Path file;

    @BeforeEach
    void gameDir() {
        System.setProperty("fabric.gameDir", dir.toString());
        file = dir.resolve("config/agonia-atlas-session.json");
    }

    @Test
    void savesOwnerOnlyLoadsAndClears() throws IOException {
        assertFalse(OfficialMapCredentials.load().present());
        OfficialMapCredentials credentials = new OfficialMapCredentials("token-1", "Steve_Tester");
        assertTrue(credentials.save());
        assertEquals(PosixFilePermissions.fromString("rw-------"), Files.getPosixFilePermissions(file));
        assertEquals(credentials, OfficialMapCredentials.load());
        assertTrue(OfficialMapCredentials.clear());
        assertFalse(Files.exists(file));
        assertFalse(OfficialMapCredentials.load().present());
        assertTrue(OfficialMapCredentials.clear());
        assertFalse(new OfficialMapCredentials(" ", "Steve_Tester").present());
    }

    @Test
    void brokenFileGivesNoSessionAndAnUnwritableOneIsReported() throws IOException {
        Files.createDirectories(file.getParent());
        for (String content : List.of("{not json", "null", "[1]", "{\"token\":\"" + "a".repeat(20_000) + "\"}")) {
            Files.writeString(file, content);
            assertFalse(OfficialMapCredentials.load().present(), content);
        }
        Files.delete(file);
        // A folder in the file's place cannot be replaced.
        Files.createDirectories(file.resolve("blocker"));
        assertFalse(new OfficialMapCredentials("token-1", "Steve_Tester").save());
        assertFalse(OfficialMapCredentials.clear());
    }
}
