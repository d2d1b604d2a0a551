/*
 * Runs two repositories over one cache folder. The first fetches everything plus one tile and
 * writes them to disk. The second starts from that folder alone, with a byte budget half the
 * folder's size. It serves what it finds as stale, without network requests, until a forced
 * refresh revalidates with the stored ETags. Cache bodies are named by the lowercase hex SHA-256
 * of a key such as world plus :markers, with a .bin suffix, which lets the test damage one chosen
 * entry.
 */
package eu.callatec.atlas.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiskCacheTest {
    private static final String OVERWORLD = "minecraft_overworld";

    @Test
    void fetchedDataIsCachedReadBackStaleUntilRefreshedInvalidEntriesDroppedAndPruned(@TempDir Path dir) throws Exception {
        Path root = dir.resolve("cache");
        try (Loopback server = new Loopback().withStubs()) {
            server.files.put("tiles/" + OVERWORLD + "/0/0_0.png", Loopback.png());
            Loopback.Pool pool = new Loopback.Pool();
            AgoniaMapRepository first = new AgoniaMapRepository(server.config(), new MapApiClient(true),
                    new MapCache(root, true, 1 << 20, 32, 1 << 20), pool);
            first.refreshAll(true);
            first.requestTile(OVERWORLD, 0, 0, 0);
            first.pumpTileRequests(1);
            pool.idle();
            first.shutdown();
            // root, 2 x (world settings, markers), players, community, economy, 3 official files, the tile
            assertEquals(12, count(root, ".bin"));

            // A body that no longer matches its metadata is discarded on the next start.
            Path markers = root.resolve(sha256(OVERWORLD + ":markers") + ".bin");
            // One appended byte makes this body differ from what was recorded for it.
            Files.write(markers, new byte[] {'x'}, StandardOpenOption.APPEND);
            // Half the total size of every file in the folder, so the cache starts over budget; it
            // is only expected to shrink after the next write.
            long budget = size(root) / 2;
            // Kept so later checks can show that reading from disk sends nothing to the server.
            int sent = server.requests.size();
            pool = new Loopback.Pool();
            AgoniaMapRepository second = new AgoniaMapRepository(server.config(), new MapApiClient(true),
                    new MapCache(root, true, budget, 32, 1 << 20), pool);
            // These are available straight after construction, before any refresh, so they come
            // from disk. Nether markers load, while the damaged overworld entry is dropped and its
            // file deleted.
            assertEquals(2, second.getWorlds().size());
            assertEquals(3, second.getPlayers().size());
            assertFalse(second.getMarkers("minecraft_the_nether").isEmpty());
            assertTrue(second.getMarkers(OVERWORLD).isEmpty());
            assertFalse(Files.exists(markers));
            assertEquals(true, second.status().staleFlags().get("root"));
            assertEquals(true, second.status().staleFlags().get("players"));

            second.requestTile(OVERWORLD, 0, 0, 0);
            second.pumpTileRequests(1);
            pool.idle();
            // The tile comes from the disk copy, flagged stale, and the request count is
            // unchanged.
            assertTrue(second.getTile(OVERWORLD, 0, 0, 0).orElseThrow().stale());
            assertEquals(sent, server.requests.size());

            // Refreshing revalidates with the cached ETags; the one new write prunes the cache to its size.
            second.refreshAll(true);
            pool.idle();
            assertEquals(false, second.status().staleFlags().get("root"));
            assertEquals(false, second.status().staleFlags().get("players"));
            // The settings request carries a quoted ETag, so it is a conditional fetch using the
            // cached value.
            assertTrue(server.requests.stream().anyMatch(request -> request.startsWith("tiles/settings.json \"")));
            assertFalse(second.getMarkers(OVERWORLD).isEmpty());
            assertTrue(size(root) <= budget, size(root) + " > " + budget);
            second.shutdown();
        }
    }

    /**
     * Files.list sees only the top level of the folder, not subfolders.
     */
    private static long count(Path root, String suffix) throws Exception {
        try (Stream<Path> files = Files.list(root)) {
            return files.filter(path -> path.toString().endsWith(suffix)).count();
        }
    }

    /**
     * Sums the byte lengths of the top-level entries.
     */
    private static long size(Path root) throws Exception {
        try (Stream<Path> files = Files.list(root)) {
            return files.mapToLong(path -> path.toFile().length()).sum();
        }
    }

    /**
     * Rebuilds a cache file name from its key: the SHA-256 of the UTF-8 bytes, as lowercase hex.
     */
    private static String sha256(String key) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)));
    }
}
