/*
 * Serves byte arrays over plain HTTP on the loopback interface, keyed by request path without its
 * leading slash, and records each request as "path" or "path etag" in arrival order. Tests fill
 * files and status before fetching, then read requests or count() to see what reached the server.
 * Pool is a two-thread executor whose idle() lets a test wait until chains of submitted tasks have
 * drained.
 */
package eu.callatec.atlas.api;

import com.sun.net.httpserver.HttpServer;

import eu.callatec.atlas.AgoniaAtlasConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/** Plain HTTP on loopback (MapApiClient(true)): files with an ETag, or a set status; logs "path[ etag]". */
final class Loopback implements AutoCloseable {
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final Map<String, Integer> status = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    Loopback() throws IOException {
        // Port 0 lets the system pick a free port, so url() is only known after construction.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Dropping the leading slash makes keys match the relative names tests use in files
            // and status, such as "a.json".
            String path = exchange.getRequestURI().getPath().substring(1);
            String tag = exchange.getRequestHeaders().getFirst("If-None-Match");
            requests.add(tag == null ? path : path + " " + tag);
            byte[] body = files.get(path);
            // The tag is the quoted hash of the body's bytes, so equal contents give equal tags
            // and changed contents a new one.
            String etag = body == null ? null : "\"" + Arrays.hashCode(body) + "\"";
            // An override in status wins; otherwise an unknown path gets 404, an If-None-Match
            // equal to the current tag gets 304, and anything else 200.
            int code = status.getOrDefault(path, body == null ? 404 : etag.equals(tag) ? 304 : 200);
            if (etag != null) {
                exchange.getResponseHeaders().set("ETag", etag);
            }
            // Every response carries Location /moved, so a client that followed a 302 would show
            // up as a request for "moved".
            exchange.getResponseHeaders().set("Location", "/moved");
            // Length 0 sends a 200 body chunked; -1 sends no body for every other code.
            exchange.sendResponseHeaders(code, code == 200 ? 0 : -1);
            if (code == 200) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    Loopback withStubs() throws IOException {
        Path data = Path.of("stubs/data");
        try (var paths = Files.walk(data)) {
            for (Path path : paths.filter(p -> p.toString().endsWith(".json")).toList()) {
                files.put(data.relativize(path).toString(), Files.readAllBytes(path));
            }
        }
        return this;
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Only the part before the first space is compared, so conditional requests for the path are
     * counted too.
     */
    long count(String path) {
        return requests.stream().filter(request -> request.split(" ")[0].equals(path)).count();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    AgoniaAtlasConfig config() {
        return new AgoniaAtlasConfig(url(), "key.keyboard.m", true, true, true, 256, 32, 300, 300,
                true, url() + "community-data.json", 30, true, url() + "economy-data.json", 60);
    }

    static byte[] png() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    /** idle() waits until every task given, and those they gave, ran. */
    static final class Pool extends ThreadPoolExecutor {
        /**
         * Raised before a task is queued and lowered after it runs, so a task that submits another
         * raises the count before its own decrement, and the count stays above zero until the
         * whole chain ends.
         */
        private final AtomicInteger pending = new AtomicInteger();

        Pool() {
            super(2, 2, 0L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        }

        @Override
        public void execute(Runnable task) {
            pending.incrementAndGet();
            super.execute(() -> {
                try {
                    task.run();
                } finally {
                    pending.decrementAndGet();
                }
            });
        }

        /**
         * Gives up after 1000 polls of 10 ms, about ten seconds, and returns quietly even if work
         * is still pending.
         */
        void idle() throws InterruptedException {
            for (int i = 0; i < 1000 && pending.get() > 0; i++) {
                Thread.sleep(10);
            }
        }
    }
}
