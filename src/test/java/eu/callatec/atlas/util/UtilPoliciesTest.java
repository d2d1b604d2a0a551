/*
 * Tests the util package's input checks and state helpers on boundary cases: atomic file writes
 * with byte limits, PNG header checks, texture path encoding, server and URL allow-lists, a
 * connection generation gate, a position interpolator and direction-cone geometry. Most tests pair
 * one accepted input with a list of rejected ones, checked in a loop that passes the input as the
 * failure message. The auth-origin test starts the mod against a temporary game directory through
 * the fabric.gameDir system property, which stays set for the rest of the JVM.
 */
package eu.callatec.atlas.util;

import eu.callatec.atlas.AgoniaAtlasMod;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import static eu.callatec.atlas.util.DiscordInviteUrlPolicy.parse;
import static eu.callatec.atlas.util.MapCoordinatePolicy.addClamped;
import static eu.callatec.atlas.util.MapCoordinatePolicy.parseWorldCoordinate;
import static eu.callatec.atlas.util.PlayerDirectionGeometry.scaleForZoom;
import static eu.callatec.atlas.util.ServerAccessPolicy.resolve;
import static org.junit.jupiter.api.Assertions.*;

class UtilPoliciesTest {
    @Test
    void safeFilesRefuseOversizeAndWriteAtomically(@TempDir Path dir) throws IOException {
        // The config/sub folders don't exist yet, so the first write must create its parent
        // directories.
        Path file = dir.resolve("config/sub/x.json");
        SafeFileOperations.writeUtf8Atomically(file, "first");
        SafeFileOperations.writeUtf8Atomically(file, "åäö");
        // "åäö" is six UTF-8 bytes, so a limit of 6 reads it and a limit of 5 throws; the limit
        // counts bytes, not characters.
        assertEquals("åäö", SafeFileOperations.readUtf8(file, 6));
        assertThrows(IOException.class, () -> SafeFileOperations.readUtf8(file, 5));
        // After two writes, only the target file may remain in the folder, so no temporary file is
        // left behind.
        assertEquals(1, file.getParent().toFile().list().length, "temporary file left");
    }

    @Test
    void pngValidatorRefusesBadInputBeforeDecoding() throws IOException {
        var out = new ByteArrayOutputStream();
        // A blank 20 by 10 image gives 200 pixels, which matches the byte, width, height and pixel
        // limits used below exactly.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_ARGB), "png", out);
        byte[] png = out.toByteArray();
        PngImageValidator.validate(png, png.length, 20, 10, 200);
        // The bad inputs are null, empty and truncated data, a broken signature byte, a broken
        // IHDR chunk type, and a width or height of 0 or a width of -1.
        for (byte[] bad : new byte[][] {null, {}, java.util.Arrays.copyOf(png, 20), changed(png, 1, 'J'),
                changed(png, 12, 'X'), changed(png, 16, 0), changed(png, 20, 0), changed(png, 16, -1)}) {
            // The limits here are loose, so only the bytes themselves can cause the rejection.
            assertThrows(RuntimeException.class, () -> PngImageValidator.validate(bad, 1000, Integer.MAX_VALUE, 100, 10000));
        }
        // Each row tightens one limit by one below the real value (bytes, width, height, pixel
        // count) and must fail on its own.
        int[][] limits = {{png.length - 1, 20, 10, 200}, {1000, 19, 10, 200}, {1000, 20, 9, 200}, {1000, 20, 10, 199}};
        for (int[] l : limits) {
            assertThrows(RuntimeException.class, () -> PngImageValidator.validate(png, l[0], l[1], l[2], l[3]));
        }
    }

    /**
     * Offsets below 16 overwrite one byte; from 16 on, the value is written as a big-endian int,
     * the byte order PNG uses for width and height. The clone leaves the shared valid image
     * untouched.
     */
    private static byte[] changed(byte[] png, int offset, int value) {
        ByteBuffer buffer = ByteBuffer.wrap(png.clone());
        return (offset < 16 ? buffer.put(offset, (byte) value) : buffer.putInt(offset, value)).array();
    }

    @Test
    void textureIdentifierPathIsSafeAndDistinct() {
        // The keys differ only in case, in ':' against '_', or by a non-ASCII letter, yet all must
        // encode to distinct lowercase, path-safe strings.
        var keys = List.of("tile:W:2:-1:3", "tile:w:2:-1:3", "a_b", "a:b", "a_3a_b", "Ä");
        assertEquals(keys.size(), keys.stream().map(TextureIdentifierPath::encode).distinct().count());
        keys.forEach(key -> assertTrue(TextureIdentifierPath.encode(key).matches("[a-z0-9/._-]+"), key));
    }

    @Test
    void serverAccessAllowsOnlyApprovedHostsOnDefaultPort() {
        // Host case doesn't matter, and leaving out the default port 25565 gives the same key as
        // writing it.
        var first = resolve("First-Server.EXAMPLE", false);
        assertTrue(first.authenticationAllowed());
        assertEquals(first.connectionKey(), resolve("first-server.example:25565", false).connectionKey());
        // Another port and a longer host ending in another domain both give new keys without auth;
        // second-server.example gets its own key but is allowed auth.
        for (String other : List.of("first-server.example:25566", "first-server.example.evil.example", "second-server.example")) {
            assertNotEquals(first.connectionKey(), resolve(other, false).connectionKey(), other);
            assertEquals(other.startsWith("second"), resolve(other, false).authenticationAllowed(), other);
        }
    }

    @Test
    void connectionGateStartsGenerationsOnlyOnKeyChange() {
        // A fresh gate's snapshot is not permitted. Updating with the same key returns the same
        // generation, and a new key makes the old one stale.
        var gate = new ConnectionContextGate();
        assertFalse(gate.permits(gate.snapshot()));
        var a = gate.update("a:25565");
        assertEquals(a, gate.update("a:25565"));
        assertTrue(gate.permits(a));
        var b = gate.update("b:25565");
        assertFalse(gate.isCurrent(a) || gate.permits(a));
        assertTrue(gate.permits(b));
        // A null key becomes the current generation but is never permitted, and a null generation
        // is never current.
        var none = gate.update(null);
        assertTrue(gate.isCurrent(none));
        assertFalse(gate.permits(none) || gate.permits(b) || gate.isCurrent(null));
    }

    @Test
    void interpolatorGlidesJumpsAndForgets() {
        UUID id = UUID.randomUUID();
        // With these settings a glide takes 100 ms: a target set at time 0 is halfway at 50.
        var p = new PlayerPositionInterpolator(100, 50);
        p.update(id, "w", 0, 0, 0);
        assertEquals(0, p.update(id, "w", 10, 0, 0).x());
        assertEquals(5, p.update(id, "w", 10, 0, 50).x());
        // A new target mid-glide restarts from the drawn 5, so at 100 it shows 5 + (20 - 5) ×
        // 50/100 = 12.5.
        assertEquals(5, p.update(id, "w", 20, 0, 50).x(), "new target: glide from drawn 5");
        assertEquals(12.5, p.update(id, "w", 20, 0, 100).x());
        // The move from 20 to 80 snaps straight to the target instead of gliding, and so does a
        // change of world.
        assertEquals(80, p.update(id, "w", 80, 0, 1000).x(), "teleport");
        assertEquals(81, p.update(id, "n", 81, 0, 1000).x(), "world change");
        p.retainPlayers(Set.of(id));
        // A retained player keeps their glide state, so the new target 82 starts from 81; after
        // dropping or clearing, the next update is treated as a first sighting and shows its
        // target at once.
        assertEquals(81, p.update(id, "n", 82, 0, 1000).x(), "kept");
        p.retainPlayers(Set.of());
        assertEquals(90, p.update(id, "n", 90, 0, 1000).x());
        p.clear();
        assertEquals(95, p.update(id, "n", 95, 0, 1000).x());
    }

    @Test
    void headUrlFillsEncodedTemplateAndRequiresHttpsHost() {
        UUID id = new UUID(0, 1);
        // UUID(0, 1) fills {uuid}, and the name is percent-encoded, including '/' and the two
        // UTF-8 bytes of é.
        assertEquals(Optional.of("https://h.example/00000000-0000-0000-0000-000000000001/a%20b%2F%C3%A9.png"),
                PlayerHeadUrlPolicy.build("https://h.example/{uuid}/{name}.png", id, "a b/é"));
        // A plain-http template, one with no host, one with user info and one with no scheme are
        // all refused, even with a URL passed as the player name.
        for (String template : List.of("http://h.example/{uuid}", "https:///{uuid}", "https://u@h.example/", "{name}")) {
            assertEquals(Optional.empty(), PlayerHeadUrlPolicy.build(template, id, "https://evil.example/"), template);
        }
    }

    @Test
    void directionScaleAndConeFollowZoomAndYaw() {
        // Arguments are zoom, max zoom, factor per level and floor: at or above max zoom the scale
        // is 1; zoom 1 gives 0.8² = 0.64; zoom -1 would give 0.8⁴ ≈ 0.41 and is raised to the 0.5
        // floor.
        assertEquals(1, scaleForZoom(5, 3, 0.8, 0.5));
        assertEquals(0.64, scaleForZoom(1, 3, 0.8, 0.5), 1e-9);
        assertEquals(0.5, scaleForZoom(-1, 3, 0.8, 0.5));
        // Yaw 0 looks south (down), left hand east (+X); yaw 90 looks west, left hand south.
        assertArrayEquals(new long[] {5, 9, -5, 9}, cone(0));
        assertArrayEquals(new long[] {-9, 5, -9, -5}, cone(90));
    }

    private static long[] cone(float yaw) {
        // With length 10 and 30 degrees, the corners lie 10·sin 30° = 5 to the side and 10·cos 30°
        // ≈ 8.66, rounded to 9, ahead.
        var c = PlayerDirectionGeometry.triangleCone(yaw, 10, 30);
        return new long[] {Math.round(c.leftX()), Math.round(c.leftY()), Math.round(c.rightX()), Math.round(c.rightY())};
    }

    @Test
    void loginCommandCarriesOnlySafeChallenges() {
        // Rejected challenges are null, too short, containing a space, ';' or '/', and 129
        // characters long.
        for (String bad : new String[] {null, "short", "abcdefgh ij", "abcdefgh;/op", "x".repeat(129)}) {
            assertEquals(Optional.empty(), OfficialMapAuthProtocol.validatedChallenge(bad));
        }
        // Building a login command from a challenge with spaces throws instead of returning empty.
        assertThrows(IllegalArgumentException.class, () -> OfficialMapAuthProtocol.createLoginCommand("a b c d e f"));
    }

    @Test
    void authOriginResolvesOnlyRelativePathsOnTheConfiguredOrigin(@TempDir Path dir) throws IOException {
        System.setProperty("fabric.gameDir", dir.toString());
        // The configured base URL has an uppercase host and a /x/ path; resolving lowercases the
        // host, keeps port 8443 and resolves from the origin's root, not from /x/.
        SafeFileOperations.writeUtf8Atomically(dir.resolve("config/agonia-atlas.json"), "{\"baseUrl\": \"https://Map.Example:8443/x/\"}");
        new AgoniaAtlasMod().onInitialize();
        assertEquals(URI.create("https://map.example:8443/agonia/poll?id=abc-1"), OfficialMapAuthOrigin.resolve("agonia/poll?id=abc-1"));
        // Refused inputs: null, an absolute URL to another host, a scheme-relative URL, plain and
        // percent-encoded dot segments, and a fragment.
        for (String bad : new String[] {null, "https://evil.example/x", "//evil.example/x",
                "agonia/../../x", "agonia/%2e%2e/x", "agonia/login#x"}) {
            assertThrows(IllegalArgumentException.class, () -> OfficialMapAuthOrigin.resolve(bad), bad);
        }
    }

    @Test
    void iconIdsStayOnePlainSegment() {
        assertTrue(MarkerIconIdPolicy.isSafe("shop_1.v2-A"));
        // Null, empty, a dot segment, a slash, a percent escape and 129 characters all fail.
        for (String bad : new String[] {null, "", "..", "a/b", "%2e", "x".repeat(129)}) {
            assertFalse(MarkerIconIdPolicy.isSafe(bad), bad);
        }
    }

    @Test
    void coordinatesAreClampedAndOnlyNumbersParsed() {
        // 59,999,990 + 100 is clamped to 60,000,000, and adding NaN leaves the value unchanged.
        assertEquals(60_000_000, addClamped(59_999_990, 100));
        assertEquals(7, addClamped(7, Double.NaN));
        for (String bad : new String[] {null, "", "NaN", "Infinity", "12abc"}) {
            assertEquals(OptionalDouble.empty(), parseWorldCoordinate(bad), bad);
        }
    }

    @Test
    void discordInvitesAcceptOnlyHttpsInviteLinks() {
        assertEquals(Optional.of(URI.create("https://discord.com/invite/abc")), parse("https://www.Discord.com/invite/abc/"));
        // Refused: plain http, a query, an extra path segment, a non-invite path, a longer host,
        // user info and a non-default port.
        for (String bad : List.of("http://discord.gg/abc", "https://discord.gg/abc?x=1", "https://discord.gg/a/b",
                "https://discord.com/abc", "https://discord.gg.evil.example/abc",
                "https://u@discord.gg/abc", "https://discord.gg:8443/abc")) {
            assertEquals(Optional.empty(), parse(bad), bad);
        }
    }
}
