/*
 * Checks MapApiClient against Loopback: which URLs and header values it refuses before sending
 * anything, the body size limit, that redirects are returned rather than followed, and that a 304
 * without validators keeps the ones the caller sent.
 */
package eu.callatec.atlas.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MapApiClientTest {
    @Test
    void onlyHttpsOrTheLoopbackTestUrlsAreContacted() throws Exception {
        try (Loopback server = new Loopback()) {
            server.files.put("a.json", "{}".getBytes());
            // The true flag admits plain-HTTP loopback URLs; the no-argument client in the list
            // below refuses the same URL.
            MapApiClient loopback = new MapApiClient(true);
            MapApiClient.FetchResult ok = loopback.fetchBlocking(server.url() + "a.json", null, null);
            assertEquals(200, ok.statusCode());
            assertArrayEquals("{}".getBytes(), ok.body());
            assertTrue(ok.etag().startsWith("\""));
            // Refused in turn: plain HTTP without the flag, a URL with user info, an If-None-Match
            // value carrying CR LF and an extra header, a plain-HTTP outside host, and a form post
            // to that host; each gives status -1.
            for (MapApiClient.FetchResult refused : List.of(
                    new MapApiClient().fetchBlocking(server.url() + "a.json", null, null),
                    loopback.fetchBlocking(server.url().replace("127.0.0.1", "user@127.0.0.1") + "a.json", null, null),
                    loopback.fetchBlocking(server.url() + "a.json", "\"x\"\r\nX-Injected: 1", null),
                    loopback.fetchBlocking("http://example.com/a.json", null, null),
                    loopback.postFormBlocking("http://example.com/a.json", Map.of("a", "b")))) {
                assertFalse(refused.successful());
                assertEquals(-1, refused.statusCode());
            }
            // Only the first fetch reached the server, so every refusal happened before a request
            // was sent.
            assertEquals(1, server.requests.size());
            loopback.close();
        }
    }

    @Test
    void bodiesAreBoundedRedirectsNotFollowedAndA304KeepsTheValidators() throws Exception {
        try (Loopback server = new Loopback()) {
            server.files.put("big", new byte[5000]);
            server.files.put("moved", "{}".getBytes());
            server.status.put("r", 302);
            server.status.put("same", 304);
            MapApiClient client = new MapApiClient(true);

            // The limit is inclusive: a 5000-byte body fails at 4999 and is read whole at 5000.
            MapApiClient.FetchResult big = client.fetchBlocking(server.url() + "big", null, null, 4999);
            assertEquals(-1, big.statusCode());
            assertTrue(big.error().contains("limit"), big.error());
            assertEquals(5000, client.fetchBlocking(server.url() + "big", null, null, 5000).body().length);

            MapApiClient.FetchResult redirect = client.fetchBlocking(server.url() + "r", null, null);
            assertEquals(302, redirect.statusCode());
            assertFalse(redirect.successful());
            // Loopback answers with Location /moved, so zero requests for "moved" shows the 302
            // was not followed.
            assertEquals(0, server.count("moved"));

            // The server answers 304 without validators: the ones sent are kept.
            MapApiClient.FetchResult same = client.fetchBlocking(server.url() + "same", "\"v1\"", "Tue, 01 Jul 2025 10:00:00 GMT");
            assertTrue(same.notModified() && same.successful());
            assertNull(same.body());
            assertEquals("\"v1\"", same.etag());
            assertEquals("Tue, 01 Jul 2025 10:00:00 GMT", same.lastModified());
            // Loopback logs only If-None-Match, so the Last-Modified value sent does not appear in
            // the log.
            assertEquals(List.of("big", "big", "r", "same \"v1\""), server.requests);
            client.close();
        }
    }
}
