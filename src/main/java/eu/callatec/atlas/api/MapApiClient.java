/*
 * Performs blocking HTTPS GET and form POST requests and reports every outcome as a FetchResult
 * value rather than an exception. Both paths first check the closed flag and validate the URL.
 * They then send through one shared HttpClient and read the response body up to a byte limit
 * before classifying the status. The client runs on a private two-thread daemon pool that close
 * shuts down, after which any new request returns a failure result. Redirects are not followed, so
 * a 3xx response comes back as an HTTP error.
 */
package eu.callatec.atlas.api;

import eu.callatec.atlas.AgoniaAtlasMod;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MapApiClient {
    /**
     * Per-call body limits in bytes: 8 MiB by default, 4 MiB for images and 1 MiB for form posts.
     */
    public static final int DEFAULT_MAX_RESPONSE_BYTES = 8 * 1024 * 1024;
    public static final int IMAGE_MAX_RESPONSE_BYTES = 4 * 1024 * 1024;
    public static final int AUTH_MAX_RESPONSE_BYTES = 1024 * 1024;
    private static final int MAX_FORM_BYTES = 64 * 1024;

    private final HttpClient client;
    private final boolean allowInsecureLoopback;
    /**
     * Daemon threads do not keep the JVM alive if close is never called.
     */
    private final ExecutorService transportExecutor = Executors.newFixedThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "agonia-atlas-http");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean closed = new AtomicBoolean();

    public MapApiClient() {
        this(false);
    }

    MapApiClient(boolean allowInsecureLoopback) {
        this.allowInsecureLoopback = allowInsecureLoopback;
        HttpClient.Builder builder = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NEVER)
            .version(HttpClient.Version.HTTP_1_1)
            .executor(transportExecutor);

        // The proxy is set only when a default selector exists.
        ProxySelector proxySelector = ProxySelector.getDefault();
        if (proxySelector != null) {
            builder.proxy(proxySelector);
        }

        client = builder.build();
    }

    public FetchResult fetchBlocking(String url, String etag, String lastModified) {
        return fetchBlocking(url, etag, lastModified, DEFAULT_MAX_RESPONSE_BYTES);
    }

    public FetchResult fetchBlocking(
        String url,
        String etag,
        String lastModified,
        int maxResponseBytes
    ) {
        try {
            ensureOpen();
            // Validation throws before any network activity, and the catch below turns that into a
            // failure result.
            URI uri = validatedUri(url);
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(15))
                .GET();
            if (etag != null && !etag.isBlank()) {
                builder.header("If-None-Match", safeHeaderValue(etag));
            }
            if (lastModified != null && !lastModified.isBlank()) {
                builder.header("If-Modified-Since", safeHeaderValue(lastModified));
            }

            Instant started = Instant.now();
            HttpResponse<InputStream> response = client.send(
                builder.build(),
                HttpResponse.BodyHandlers.ofInputStream()
            );
            long elapsedMs = Duration.between(started, Instant.now()).toMillis();
            if (elapsedMs >= 5000) {
                AgoniaAtlasMod.LOGGER.warn("Slow map fetch {} took {} ms", safeUrlForLog(url), elapsedMs);
            }
            int status = response.statusCode();

            // For 304 the body is discarded unread. The caller's own validators are kept whenever
            // the server omits ETag or Last-Modified, so the next conditional request still has
            // them.
            if (status == 304) {
                closeBody(response.body());
                return FetchResult.notModified(
                    url,
                    response.headers().firstValue("ETag").orElse(etag),
                    response.headers().firstValue("Last-Modified").orElse(lastModified)
                );
            }

            // The body is read before the status is checked, so error responses keep their
            // payload. checkedLimit throws for a limit outside 1 to 67,108,864, and that also ends
            // as a failure result.
            byte[] body = readBounded(response, checkedLimit(maxResponseBytes));
            if (status >= 200 && status < 300) {
                return FetchResult.success(
                    url,
                    status,
                    body,
                    response.headers().firstValue("ETag").orElse(null),
                    response.headers().firstValue("Last-Modified").orElse(null)
                );
            }

            return FetchResult.httpError(url, status, body);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that send cleared, so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return FetchResult.failure(url, "HTTP request interrupted");
        } catch (Exception exception) {
            AgoniaAtlasMod.LOGGER.debug("HTTP fetch failed for {}", safeUrlForLog(url), exception);
            return FetchResult.failure(url, safeError(exception));
        }
    }

    public FetchResult postFormBlocking(String url, Map<String, String> values) {
        try {
            ensureOpen();
            // URL-encodes each pair in the map's iteration order and joins them with "&": {"a": "x
            // y", "b": null} gives "a=x+y&b=". An empty map sends an empty body.
            String body = values.entrySet().stream()
                .map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)
                    + "=" + URLEncoder.encode(
                        entry.getValue() == null ? "" : entry.getValue(),
                        StandardCharsets.UTF_8))
                .reduce((left, right) -> left + "&" + right)
                .orElse("");
            // The limit is measured in UTF-8 bytes, and an oversized form is refused before any
            // request is made.
            if (body.getBytes(StandardCharsets.UTF_8).length > MAX_FORM_BYTES) {
                return FetchResult.failure(url, "Form body exceeds limit");
            }
            HttpRequest request = HttpRequest.newBuilder()
                .uri(validatedUri(url))
                .timeout(Duration.ofSeconds(15))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
            return sendBlocking(url, request, AUTH_MAX_RESPONSE_BYTES);
        } catch (RuntimeException exception) {
            return FetchResult.failure(url, safeError(exception));
        }
    }

    /**
     * Unlike fetchBlocking, there is no 304 branch and no slow-request log here, so a 304 becomes
     * an httpError with "HTTP 304".
     */
    private FetchResult sendBlocking(String url, HttpRequest request, int maxResponseBytes) {
        try {
            HttpResponse<InputStream> response = client.send(
                request,
                HttpResponse.BodyHandlers.ofInputStream()
            );
            byte[] body = readBounded(response, checkedLimit(maxResponseBytes));
            if (response.statusCode() >= 200 && response.statusCode() < 300) {
                return FetchResult.success(
                    url,
                    response.statusCode(),
                    body,
                    response.headers().firstValue("ETag").orElse(null),
                    response.headers().firstValue("Last-Modified").orElse(null)
                );
            }
            return FetchResult.httpError(url, response.statusCode(), body);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return FetchResult.failure(url, "HTTP request interrupted");
        } catch (Exception exception) {
            AgoniaAtlasMod.LOGGER.debug("HTTP request failed for {}", safeUrlForLog(url), exception);
            return FetchResult.failure(url, safeError(exception));
        }
    }

    private URI validatedUri(String value) {
        // A null URL becomes an empty one, which has no scheme and is rejected below. A malformed
        // string makes URI.create throw IllegalArgumentException.
        URI uri = URI.create(value == null ? "" : value.trim());
        String scheme = uri.getScheme();
        boolean secure = "https".equalsIgnoreCase(scheme);
        boolean allowedTestUri = allowInsecureLoopback
            && "http".equalsIgnoreCase(scheme)
            && ("127.0.0.1".equals(uri.getHost()) || "localhost".equalsIgnoreCase(uri.getHost()));
        if ((!secure && !allowedTestUri)
            || uri.getHost() == null
            || uri.getRawUserInfo() != null
            || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("Only HTTPS URLs without user info or fragments are allowed");
        }
        return uri;
    }

    /**
     * Rejecting CR and LF keeps a caller-supplied validator from adding header lines.
     */
    private static String safeHeaderValue(String value) {
        if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Conditional HTTP header contains a line break");
        }
        return value;
    }

    private static int checkedLimit(int value) {
        if (value <= 0 || value > MAX_FORM_BYTES * 1024) {
            throw new IllegalArgumentException("Invalid HTTP response size limit");
        }
        return value;
    }

    private static byte[] readBounded(
        HttpResponse<InputStream> response,
        int maxBytes
    ) throws IOException {
        // A declared Content-Length above the limit is refused before any body is read. The loop
        // below still enforces the limit when the header is absent or understated.
        Optional<Long> contentLength = response.headers().firstValueAsLong("Content-Length").stream().boxed()
            .findFirst();
        if (contentLength.isPresent() && contentLength.get() > maxBytes) {
            closeBody(response.body());
            throw new IOException("HTTP response exceeds the " + maxBytes + " byte limit");
        }
        try (InputStream input = response.body();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[16 * 1024];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                // Written as a subtraction so total + read cannot overflow an int. With a
                // 4,194,304 limit, total 4,190,000 and read 16,384: 4,190,000 > 4,177,920, so it
                // throws.
                if (total > maxBytes - read) {
                    throw new IOException("HTTP response exceeds the " + maxBytes + " byte limit");
                }
                output.write(buffer, 0, read);
                total += read;
            }
            return output.toByteArray();
        }
    }

    /**
     * Exceptions from close are swallowed because the result is already decided.
     */
    private static void closeBody(InputStream body) {
        if (body == null) {
            return;
        }
        try {
            body.close();
        } catch (IOException ignored) {
        }
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("HTTP client is closed");
        }
    }

    /**
     * An exception without a message is reported by its simple class name. Otherwise line breaks
     * become "_" and the text is cut to 512 characters plus "...".
     */
    private static String safeError(Exception exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            return exception.getClass().getSimpleName();
        }
        String safe = message.replace('\r', '_').replace('\n', '_');
        return safe.length() <= 512 ? safe : safe.substring(0, 512) + "...";
    }

    private static String safeUrlForLog(String url) {
        int query = url == null ? -1 : url.indexOf('?');
        String safe = query < 0 ? url : url.substring(0, query) + "?[redacted]";
        if (safe == null) {
            return null;
        }
        safe = safe.replace('\r', '_').replace('\n', '_');
        return safe.length() <= 512 ? safe : safe.substring(0, 512) + "...";
    }

    /**
     * compareAndSet makes shutdown happen once. shutdownNow also interrupts transport tasks that
     * are already running.
     */
    public void close() {
        if (closed.compareAndSet(false, true)) {
            transportExecutor.shutdownNow();
        }
    }

    /**
     * statusCode is -1 for transport or validation failures. body is null for notModified and
     * failure results, while error is non-null exactly for httpError and failure.
     */
    public record FetchResult(
        String url,
        int statusCode,
        byte[] body,
        String etag,
        String lastModified,
        boolean notModified,
        String error
    ) {
        static FetchResult success(String url, int statusCode, byte[] body, String etag, String lastModified) {
            return new FetchResult(url, statusCode, body, etag, lastModified, false, null);
        }

        static FetchResult notModified(String url, String etag, String lastModified) {
            return new FetchResult(url, 304, null, etag, lastModified, true, null);
        }

        static FetchResult httpError(String url, int statusCode, byte[] body) {
            return new FetchResult(url, statusCode, body, null, null, false, "HTTP " + statusCode);
        }

        static FetchResult failure(String url, String error) {
            return new FetchResult(url, -1, null, null, null, false, error);
        }

        /**
         * True for a 2xx response with no error, or for a 304 not-modified result.
         */
        public boolean successful() {
            return error == null && ((statusCode >= 200 && statusCode < 300) || notModified);
        }

        public Optional<byte[]> bodyOptional() {
            return Optional.ofNullable(body);
        }
    }
}
