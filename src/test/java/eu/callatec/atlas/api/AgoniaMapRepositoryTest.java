/*
 * Drives AgoniaMapRepository against a Loopback server. The server records each request in
 * requests, with a conditional fetch recorded as the path, a space and the quoted ETag, and fails
 * chosen paths with the codes in status. Fetches run on a Loopback.Pool, and each refresh or pump
 * is followed by pool.idle() before asserting. One test covers JSON feeds: polling intervals, ETag
 * revalidation, backoff after errors, and stale or error flags. The other covers the tile queue:
 * its per-pump limit, blocking of failed tiles, and fetching again after eviction from memory.
 */
package eu.callatec.atlas.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.callatec.atlas.model.MapStatus;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgoniaMapRepositoryTest {
    private static final String PLAYERS = "tiles/players.json";

    @Test
    void notModifiedKeepsThePayloadAndErrorsAreReportedStaleAndBackedOff(@TempDir Path dir) throws Exception {
        try (Loopback server = new Loopback().withStubs()) {
            Loopback.Pool pool = new Loopback.Pool();
            MapCache cache = new MapCache(dir, true, 1 << 20, 32, 1 << 20);
            AgoniaMapRepository repository = new AgoniaMapRepository(server.config(), new MapApiClient(true), cache, pool);
            repository.refreshMarkerData(true);
            pool.idle();
            // The root first, then every world's markers but not its settings.
            assertEquals("tiles/settings.json", server.requests.get(0));
            assertEquals(List.of("tiles/minecraft_overworld/markers.json", "tiles/minecraft_the_nether/markers.json"),
                    server.requests.stream().skip(1).sorted().toList());
            // Players and economy are refreshed without force, then players again at once. That
            // second call falls inside the poll interval, so only one players request is expected.
            repository.refreshPlayers(false);
            repository.refreshEconomyData(false);
            pool.idle();
            repository.refreshPlayers(false);
            pool.idle();
            // Within the poll interval nothing is fetched; forced, the ETag is sent and the 304 keeps the players.
            assertEquals(List.of(PLAYERS), server.requests.stream().filter(r -> r.startsWith(PLAYERS)).toList());
            // The forced refresh is the only players request carrying an ETag. The three players
            // survive the 304 and the feed is not stale.
            repository.refreshPlayers(true);
            pool.idle();
            assertEquals(1, server.requests.stream().filter(r -> r.startsWith(PLAYERS + " \"")).count());
            assertEquals(3, repository.getPlayers().size());
            assertEquals(false, repository.status().staleFlags().get("players"));

            // From here these three paths answer 500.
            server.status.put(PLAYERS, 500);
            server.status.put("economy-data.json", 500);
            server.status.put("agonia-activity.json", 500);
            repository.refreshPlayers(true);
            repository.refreshEconomyData(true);
            repository.refreshCommunityData(false);
            pool.idle();
            // The count after the failed forced fetch; an unforced refresh straight after must not
            // add another request.
            long players = server.count(PLAYERS);
            repository.refreshPlayers(false);
            pool.idle();
            assertEquals(players, server.count(PLAYERS), "no retry during the backoff");
            MapStatus status = repository.status();
            assertEquals("HTTP 500", status.errorFlags().get("players"));
            assertEquals(true, status.staleFlags().get("players"));
            // The failed fetch keeps the three players from before and only flags them stale, with
            // the error text HTTP 500.
            assertEquals(3, repository.getPlayers().size());
            // Economy errors are not shown while companies are known; the optional activity feed never shows.
            assertFalse(status.errorFlags().containsKey("economy-data"));
            assertEquals(true, status.staleFlags().get("economy-data"));
            assertFalse(status.errorFlags().containsKey("player-activities"));
            // community-data.json was not failing at this point, so no error is recorded for it.
            assertNull(status.errorFlags().get("community-data"));

            // Without a payload in hand, a failed fetch falls back to the disk copy.
            server.status.put("community-data.json", 503);
            // Puts the sample file into the disk cache under the key the repository reads for
            // community data, before its fetch is made to fail.
            cache.write("community-data", Files.readAllBytes(Path.of("stubs/data/community-data.json")), null, null);
            repository.refreshCommunityData(true);
            pool.idle();
            // The four entries come from the disk copy, yet the feed still reports the 503 and is
            // flagged stale.
            assertEquals(4, repository.getCommunityData().entries().size());
            assertEquals("HTTP 503", repository.status().errorFlags().get("community-data"));
            assertEquals(true, repository.status().staleFlags().get("community-data"));
            repository.shutdown();
        }
    }

    @Test
    void tilesAreQueuedOnceStartedUpToTheLimitFetchedAgainWhenDroppedAndBlockedWhenBad(@TempDir Path dir) throws Exception {
        try (Loopback server = new Loopback()) {
            // Three tiles are served: 0 and 3 are valid PNGs, 1 is not a PNG, and 2 is absent so
            // it gets a 404.
            server.files.put("tiles/w/0/0_0.png", Loopback.png());
            server.files.put("tiles/w/0/1_0.png", "not a png".getBytes());
            server.files.put("tiles/w/0/3_0.png", Loopback.png());
            Loopback.Pool pool = new Loopback.Pool();
            // Room for one tile in memory, no disk cache.
            AgoniaMapRepository repository = new AgoniaMapRepository(server.config(), new MapApiClient(true),
                    new MapCache(dir, false, 0, 1, 1 << 20), pool);
            // Tile 0 is asked for twice but queued once, and a pump of 1 starts only its fetch.
            request(repository, pool, 1, 0, 0, 1, 2, 0);
            assertEquals(List.of("tiles/w/0/0_0.png"), server.requests);
            // The larger pump starts the queued tiles 1 and 2, giving three requests in all. The
            // invalid PNG leaves tile 1 empty.
            request(repository, pool, 10);
            assertEquals(3, server.requests.size());
            assertTrue(repository.getTile("w", 0, 1, 0).isEmpty());
            // Failed tiles (invalid PNG, 404) are blocked; a fresh one in memory is not fetched again.
            request(repository, pool, 10, 0, 1, 2);
            assertEquals(3, server.requests.size());
            // Pushed out of memory by another tile, with no disk copy, it is fetched again.
            request(repository, pool, 10, 3);
            request(repository, pool, 10, 0);
            assertEquals(5, server.requests.size());
            assertFalse(repository.getTile("w", 0, 0, 0).orElseThrow().stale());
            repository.shutdown();
        }
    }

    /**
     * Queues each x at world w, zoom 0, z 0, lets the repository start up to pump queued fetches,
     * then waits for the pool.
     */
    private static void request(AgoniaMapRepository repository, Loopback.Pool pool, int pump, int... tileXs)
            throws InterruptedException {
        for (int x : tileXs) {
            repository.requestTile("w", 0, x, 0);
        }
        repository.pumpTileRequests(pump);
        pool.idle();
    }
}
