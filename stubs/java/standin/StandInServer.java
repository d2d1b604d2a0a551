// Stand-in for the Agonia game server's web side: its squaremap web map, feeds and Atlas account API, over HTTPS on localhost.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.minecraft.client.multiplayer.ClientPacketListener;

public final class StandInServer {
    /** The sample data names this address (the README's port); it is rewritten to the real port. */
    private static final String SAMPLE_BASE_URL = "https://localhost:8443/";
    private static final String KEY_ALIAS = "standin";
    private static final char[] KEY_PASSWORD = "standin".toCharArray();
    /** squaremap's default tile size; the sample root settings keep it. */
    private static final int TILE_SIZE = 512;
    /** Tiles exist only this far from 0,0, as on a map rendered out to a world border. */
    private static final int RENDERED_RADIUS = 4096;
    private static final Pattern TILE = Pattern.compile("/tiles/([A-Za-z0-9_.-]+)/(-?\\d{1,3})/(-?\\d{1,6})_(-?\\d{1,6})\\.png");
    private static final Pattern ICON = Pattern.compile("/images/icon/registered/([A-Za-z0-9_.-]+)\\.png");
    private static final Pattern HEAD = Pattern.compile("/heads/([0-9a-fA-F-]{36})\\.png");
    /** The picture service the mod names for bodies and profile heads, reached through proxySelector(). */
    private static final String PICTURE_HOST = "mc-heads.net";
    private static final Pattern PICTURE = Pattern.compile("/(body|avatar)/([0-9a-fA-F]{32})/\\d+");
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);

    private final Path dataDir;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final SSLContext clientContext;
    private final StandInAccounts accounts;
    private final BiConsumer<String, String> receiver;
    private final String apiPrefix;
    private final ServerSocket tunnel;
    /** Drawn images have no file, so they are as old as the server. */
    private final long startedAt = System.currentTimeMillis() / 1000L * 1000L;

    private StandInServer(Path dataDir, int port, Path workDir) throws IOException, GeneralSecurityException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        KeyStore keys = loadOrCreateKeyStore(workDir.resolve("standin-server.p12"));
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEY_PASSWORD);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry(KEY_ALIAS, keys.getCertificate(KEY_ALIAS));
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(trusted);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trustManagers.getTrustManagers(), null);

        apiPrefix = "/" + readApiBase() + "/";
        accounts = new StandInAccounts(this.dataDir, workDir);
        receiver = accounts::receiveCommand;
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "standin-server");
            thread.setDaemon(true);
            return thread;
        });
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        tunnel = new ServerSocket(0, 16, InetAddress.getLoopbackAddress());
    }

    /** Port 0 takes any free port. workDir keeps the certificate, made once and reused, and the account sessions. */
    public static StandInServer start(Path dataDir, int port, Path workDir) {
        try {
            StandInServer instance = new StandInServer(dataDir, port, workDir);
            instance.server.start();
            Thread.ofPlatform().daemon().name("standin-tunnel").start(instance::tunnel);
            ClientPacketListener.serverReceiver = instance.receiver;
            return instance;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException("Could not set up the stand-in server's TLS", exception);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "https://localhost:" + port() + "/";
    }

    /** Trusts exactly this server's self-signed certificate. */
    public SSLContext clientContext() {
        return clientContext;
    }

    /**
     * Sends the mod's requests for the picture service's host through a local tunnel to this
     * server, as a proxy would, so bodies and profile heads work without the internet.
     */
    public ProxySelector proxySelector() {
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return PICTURE_HOST.equals(uri.getHost())
                        ? List.of(new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress()))
                        : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException exception) {
            }
        };
    }

    /** Answers each CONNECT with 200 and then relays the bytes both ways to this server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                executor.execute(() -> {
                    try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), port())) {
                        InputStream input = client.getInputStream();
                        int last = 0;
                        while (last != 0x0D0A0D0A) {
                            int read = input.read();
                            if (read < 0) {
                                return;
                            }
                            last = last << 8 | read;
                        }
                        client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                        Thread upstream = Thread.ofVirtual().start(() -> relay(input, target));
                        relay(target.getInputStream(), client);
                        upstream.join();
                    } catch (IOException | InterruptedException exception) {
                        // The mod sees the connection drop and backs off.
                    }
                });
            } catch (IOException exception) {
                return;
            }
        }
    }

    private static void relay(InputStream input, Socket output) {
        try {
            input.transferTo(output.getOutputStream());
            output.shutdownOutput();
        } catch (IOException exception) {
            // Either side closed.
        }
    }

    public void stop() {
        if (ClientPacketListener.serverReceiver == receiver) {
            ClientPacketListener.serverReceiver = null;
        }
        server.stop(0);
        try {
            tunnel.close();
        } catch (IOException exception) {
            // Already closed.
        }
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            route(exchange);
        } catch (RuntimeException exception) {
            // The exchange is closed by now; the client sees the connection drop.
            exception.printStackTrace();
        }
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(apiPrefix)) {
            accounts.handle(exchange, path.substring(apiPrefix.length()));
            return;
        }
        if (!"GET".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Matcher tile = TILE.matcher(path);
        Matcher icon = ICON.matcher(path);
        Matcher head = HEAD.matcher(path);
        Matcher picture = PICTURE.matcher(path);
        if (picture.matches()) {
            // The size at the end of the path is ignored here: heads always come back 16 x 16 and
            // bodies 32 x 64, while the public service scales its pictures to the asked size.
            String uuid = picture.group(2).replaceFirst("(.{8})(.{4})(.{4})(.{4})(.{12})", "$1-$2-$3-$4-$5");
            sendCacheable(exchange, "image/png", picture.group(1).equals("body")
                    ? StandInPictures.body(uuid) : StandInPictures.head(uuid), startedAt);
        } else if (tile.matches()) {
            serveTile(exchange, tile.group(1), Integer.parseInt(tile.group(2)),
                    Integer.parseInt(tile.group(3)), Integer.parseInt(tile.group(4)));
        } else if (icon.matches()) {
            if (isRegisteredIcon(icon.group(1))) {
                sendCacheable(exchange, "image/png", StandInPictures.icon(icon.group(1)), startedAt);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } else if (head.matches()) {
            sendCacheable(exchange, "image/png", StandInPictures.head(head.group(1)), startedAt);
        } else {
            serveFile(exchange, path);
        }
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        Path file = dataDir.resolve(path.substring(1)).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        String type = "application/octet-stream";
        if (file.toString().endsWith(".json")) {
            type = "application/json; charset=utf-8";
            if (port() != 8443) {
                body = new String(body, StandardCharsets.UTF_8).replace(SAMPLE_BASE_URL, baseUrl())
                        .getBytes(StandardCharsets.UTF_8);
            }
        }
        sendCacheable(exchange, type, body, Files.getLastModifiedTime(file).toMillis());
    }

    private void serveTile(HttpExchange exchange, String world, int zoom, int tileX, int tileY) throws IOException {
        Path settings = dataDir.resolve("tiles").resolve(world).resolve("settings.json");
        if (!Files.isRegularFile(settings)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject root = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
        int maxZoom = root.getAsJsonObject("zoom").get("max").getAsInt();
        // At native zoom z a tile covers TILE_SIZE * 2^(maxZoom - z) blocks.
        long blocks = zoom < 0 || zoom > maxZoom ? 0 : (long) TILE_SIZE << (maxZoom - zoom);
        long minX = tileX * blocks;
        long minZ = tileY * blocks;
        if (blocks == 0 || minX >= RENDERED_RADIUS || minX + blocks <= -RENDERED_RADIUS
                || minZ >= RENDERED_RADIUS || minZ + blocks <= -RENDERED_RADIUS) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] png = StandInPictures.tile(world, zoom, tileX, tileY, TILE_SIZE, minX, minZ, blocks);
        sendCacheable(exchange, "image/png", png, startedAt);
    }

    /** squaremap serves the icons its markers were registered with; any other id is missing. */
    private boolean isRegisteredIcon(String id) throws IOException {
        try (Stream<Path> worlds = Files.list(dataDir.resolve("tiles"))) {
            for (Path markers : worlds.map(world -> world.resolve("markers.json")).filter(Files::isRegularFile).toList()) {
                for (JsonElement layer : JsonParser.parseString(Files.readString(markers)).getAsJsonArray()) {
                    for (JsonElement marker : layer.getAsJsonObject().getAsJsonArray("markers")) {
                        JsonElement icon = marker.getAsJsonObject().get("icon");
                        if (icon != null && id.equals(icon.getAsString())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** ETag and Last-Modified; 304 when If-None-Match matches, else when If-Modified-Since is not older. */
    private static void sendCacheable(HttpExchange exchange, String type, byte[] body, long modifiedMillis)
            throws IOException {
        CRC32 crc = new CRC32();
        crc.update(body);
        String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + body.length + "\"";
        long modified = modifiedMillis / 1000L * 1000L;
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
        String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
        String ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        boolean notModified = ifNoneMatch != null
                ? matchesEtag(ifNoneMatch, etag)
                : ifModifiedSince != null && notOlder(ifModifiedSince, modified);
        if (notModified) {
            exchange.sendResponseHeaders(304, -1);
        } else {
            send(exchange, 200, type, body);
        }
    }

    private static boolean matchesEtag(String header, String etag) {
        for (String candidate : header.split(",")) {
            String value = candidate.trim();
            if (value.equals("*") || value.equals(etag) || value.equals("W/" + etag)) {
                return true;
            }
        }
        return false;
    }

    private static boolean notOlder(String header, long modified) {
        try {
            return ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified;
        } catch (DateTimeParseException exception) {
            return false;
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    /** The account API lives under agonia-web.json's apiBase, as the mod reads it; "agonia" without one. */
    private String readApiBase() throws IOException {
        Path settings = dataDir.resolve("agonia-web.json");
        if (!Files.isRegularFile(settings)) {
            return "agonia";
        }
        JsonObject root = JsonParser.parseString(Files.readString(settings)).getAsJsonObject();
        return root.has("apiBase") ? root.get("apiBase").getAsString().trim().replaceAll("^/+|/+$", "") : "agonia";
    }

    private static KeyStore loadOrCreateKeyStore(Path file) throws IOException, GeneralSecurityException {
        if (!Files.isRegularFile(file)) {
            Files.createDirectories(file.getParent());
            // keytool writes beside the target and the result is moved in whole, so a server
            // starting at the same time never reads half a file.
            Path temporary = file.resolveSibling(file.getFileName() + "." + ProcessHandle.current().pid() + ".tmp");
            Files.deleteIfExists(temporary);
            Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
            Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", KEY_ALIAS,
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,dns:" + PICTURE_HOST + ",ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", temporary.toString(), "-storepass", new String(KEY_PASSWORD),
                    "-keypass", new String(KEY_PASSWORD))
                    .redirectErrorStream(true)
                    .start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            try {
                if (process.waitFor() != 0) {
                    throw new IOException("keytool failed: " + output.trim());
                }
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for keytool", exception);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(file)) {
            store.load(input, KEY_PASSWORD);
        }
        return store;
    }
}
