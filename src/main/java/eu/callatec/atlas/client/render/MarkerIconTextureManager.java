/*
 * Fetches marker icon PNGs over HTTP on a two-thread pool, decodes and downscales them on those
 * worker threads, and turns them into registered dynamic textures when the owning thread calls
 * tick. getTexture, ensureMetadata and prefetch either start a fetch at once or park the id in
 * pendingPrefetch, which tick drains a few at a time. An id stays in pipelineInFlight from
 * queueing until tick consumes its result or a worker gives up, and decodedQueue is the only
 * hand-off of decoded images between threads. Repeated failures set a per-id retry deadline, and
 * textures and metadata are LRU maps bounded by count, with textures also bounded by bytes. close
 * stops the workers and releases every texture, after which all calls do nothing.
 */
package eu.callatec.atlas.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.MapApiClient;
import eu.callatec.atlas.util.MarkerIconIdPolicy;
import eu.callatec.atlas.util.PngImageValidator;
import eu.callatec.atlas.util.TextureIdentifierPath;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class MarkerIconTextureManager {
    private static final int MAX_ICON_LOGS = 16;
    private static final int MAX_TEXTURES = 256;
    private static final int MAX_METADATA_ENTRIES = 512;
    private static final int MAX_FAILURE_STATES = 512;
    private static final int MAX_ICON_RESPONSE_BYTES = 1024 * 1024;
    private static final int MAX_SOURCE_ICON_DIMENSION = 1024;
    private static final long MAX_SOURCE_ICON_PIXELS = 1024L * 1024L;
    private static final int MAX_GPU_ICON_DIMENSION = 128;
    private static final int MAX_PENDING_PREFETCH = 64;
    private static final int MAX_ACTIVE_ICON_PIPELINES = 8;
    private static final long MAX_TEXTURE_BYTES = 64L * 1024L * 1024L;
    private static final Duration MIN_RETRY = Duration.ofSeconds(30);
    private static final Duration MID_RETRY = Duration.ofMinutes(2);
    private static final Duration MAX_RETRY = Duration.ofMinutes(10);
    /**
     * Access-ordered (third argument true), so each get moves the entry to the end and iteration
     * starts at the least recently used; evictEldestTextures depends on this order.
     */
    private final Map<String, TextureEntry> textures = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Also access-ordered, so lookups through metadata(iconId) keep an entry from being trimmed
     * first.
     */
    private final Map<String, IconMetadata> metadata = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Concurrent because worker threads remove ids without holding the lock; add returning false
     * on a duplicate is what stops a second fetch of the same id.
     */
    private final Set<String> pipelineInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Insertion-ordered so pumpPrefetchRequests drains ids first-in first-out; only touched under
     * the lock and capped at MAX_PENDING_PREFETCH.
     */
    private final Set<String> pendingPrefetch = new LinkedHashSet<>();
    /**
     * Capacity 16: offer returns false when full, and the worker then records a failure instead of
     * blocking. Images in this queue are owned by it until tick or close takes them.
     */
    private final Queue<DecodeResult> decodedQueue = new ArrayBlockingQueue<>(16);
    /**
     * Concurrent maps because workers call registerFailure without the lock.
     */
    private final Map<String, Instant> retryAfter = new ConcurrentHashMap<>();
    private final Map<String, Integer> failureCounts = new ConcurrentHashMap<>();
    /**
     * Two fixed threads and a queue of 32 tasks; with AbortPolicy, execute throws
     * RejectedExecutionException once both are full, which queueIconPipeline turns into a backoff.
     * Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(32),
            runnable -> {
                Thread thread = new Thread(runnable, "agonia-atlas-marker-icons");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
    );
    private final MapApiClient apiClient = new MapApiClient();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Shared cap of MAX_ICON_LOGS debug lines for both queueing and upload messages.
     */
    private int iconLogs;
    /**
     * Running sum of decodedBytes over textures; each subtraction is clamped at zero.
     */
    private long textureBytes;

    /**
     * Returns the identifier only once tick has uploaded the icon; until then each call may start
     * a fetch and returns null, so callers ask again on later frames.
     */
    public synchronized Identifier getTexture(Minecraft client, String iconId) {
        if (closed.get() || !MarkerIconIdPolicy.isSafe(iconId) || isBackedOff(iconId)) {
            return null;
        }
        final TextureEntry existing = textures.get(iconId);
        if (existing != null) return existing.identifier();
        requestIcon(iconId);
        return null;
    }

    /**
     * Uses the same fetch pipeline as getTexture, so a successful result also uploads a texture,
     * not only metadata.
     */
    public synchronized void ensureMetadata(String iconId) {
        if (closed.get() || !MarkerIconIdPolicy.isSafe(iconId) || isBackedOff(iconId) || metadata.get(iconId) != null) return;
        requestIcon(iconId);
    }

    public synchronized void prefetch(Iterable<String> iconIds) {
        if (closed.get() || iconIds == null) return;
        for (String iconId : iconIds) {
            // Stops reading the iterable entirely once the pending set holds 64 ids; later ids are
            // dropped, not skipped.
            if (pendingPrefetch.size() >= MAX_PENDING_PREFETCH) break;
            if (!MarkerIconIdPolicy.isSafe(iconId) || textures.containsKey(iconId) || metadata.containsKey(iconId)
                    || pipelineInFlight.contains(iconId) || isBackedOff(iconId)) continue;
            pendingPrefetch.add(iconId);
        }
    }

    public synchronized IconMetadata metadata(String iconId) {
        return iconId == null ? null : metadata.get(iconId);
    }

    public synchronized void clearPendingPrefetch() {
        pendingPrefetch.clear();
    }

    /**
     * All texture registration and map updates happen here; workers only feed decodedQueue. New
     * fetches per call are min(2, maxUploads), so maxUploads 1 starts one fetch and uploads at
     * most one icon.
     */
    public synchronized void tick(Minecraft client, int maxUploads) {
        if (closed.get() || maxUploads <= 0) return;
        pumpPrefetchRequests(Math.min(2, maxUploads));
        for (int i = 0; i < maxUploads; i++) {
            DecodeResult result = decodedQueue.poll();
            if (result == null) return;
            // Freed before any check, so failure results and successes alike release a pipeline
            // slot.
            pipelineInFlight.remove(result.key());

            // The worker already called registerFailure for a failure result, so only logging
            // remains.
            if (result.image() == null) {
                AgoniaAtlasMod.LOGGER.debug("Failed to decode marker icon {}: {}", result.key(), result.errorMessage());
                continue;
            }
            // Metadata is stored even if the texture steps below fail.
            metadata.put(result.key(), result.metadata());
            evictEldestMetadata();

            final TextureEntry existing = textures.get(result.key());
            // Equal CRC of the PNG bytes means the same file was fetched again, for example after
            // its metadata was trimmed, so the new image is closed and the current texture kept.
            if (existing != null && existing.checksum() == result.checksum()) {
                result.image().close();
                clearFailure(result.key());
                continue;
            }
            final Identifier identifier;
            try {
                // A replacement keeps the old identifier, so identifiers already handed out by
                // getTexture stay valid.
                identifier = existing == null
                        ? Identifier.fromNamespaceAndPath("agonia_atlas", "marker_icon/" + TextureIdentifierPath.encode(result.key()))
                        : existing.identifier();
            } catch (RuntimeException exception) {
                result.image().close();
                registerFailure(result.key());
                AgoniaAtlasMod.LOGGER.debug("Invalid marker icon identifier {}", sanitizeForLog(result.key()));
                continue;
            }
            // Four bytes per pixel: a 128x64 icon counts 128 * 64 * 4 = 32768 bytes.
            final long decodedBytes = (long) result.image().getWidth() * result.image().getHeight() * 4L;
            final DynamicTexture texture;
            try {
                // Once constructed, the texture holds the image, so later failures close the
                // texture rather than the image.
                texture = new DynamicTexture(() -> "marker-icon:" + result.key(), result.image());
            } catch (RuntimeException exception) {
                closeImage(result.image());
                registerFailure(result.key());
                AgoniaAtlasMod.LOGGER.debug("Failed to create marker icon texture {}", sanitizeForLog(result.key()), exception);
                continue;
            }
            try {
                // The old texture is released before the new one is registered under the same
                // identifier.
                if (existing != null) releaseTexture(client, existing.identifier());
                client.getTextureManager().register(identifier, texture);
                if (existing != null) textureBytes = Math.max(0L, textureBytes - existing.decodedBytes());
                textures.put(result.key(), new TextureEntry(identifier, result.checksum(), decodedBytes));
                textureBytes += decodedBytes;
                evictEldestTextures(client);
            } catch (RuntimeException exception) {
                texture.close();
                // The old entry's texture was already released, so its entry and bytes are dropped
                // too, keeping textureBytes in step with textures.
                final TextureEntry removed = textures.remove(result.key());
                if (removed != null) textureBytes = Math.max(0L, textureBytes - removed.decodedBytes());
                registerFailure(result.key());
                AgoniaAtlasMod.LOGGER.debug("Failed to upload marker icon texture {}", sanitizeForLog(result.key()), exception);
                continue;
            }
            clearFailure(result.key());

            if (iconLogs++ < MAX_ICON_LOGS) {
                AgoniaAtlasMod.LOGGER.debug("Uploaded marker icon texture {} as {}", sanitizeForLog(result.key()), identifier);
            }
        }
    }

    /**
     * compareAndSet makes repeated calls return at once. Because offerDecoded also takes this lock
     * and checks closed, no result can enter decodedQueue after the drain below.
     */
    public synchronized void close(Minecraft client) {
        if (!closed.compareAndSet(false, true)) return;
        executor.shutdownNow();
        apiClient.close();
        DecodeResult pending;
        while ((pending = decodedQueue.poll()) != null) closeImage(pending.image());
        for (TextureEntry entry : textures.values()) {
            releaseTexture(client, entry.identifier());
        }
        textures.clear();
        textureBytes = 0L;
        metadata.clear();
        pipelineInFlight.clear();
        pendingPrefetch.clear();
        retryAfter.clear();
        failureCounts.clear();
    }

    /**
     * At eight active pipelines the id is parked for pumpPrefetchRequests; if the pending set is
     * also full the request is dropped and a later call repeats it.
     */
    private void requestIcon(String iconId) {
        if (pipelineInFlight.size() >= MAX_ACTIVE_ICON_PIPELINES) {
            if (pendingPrefetch.size() < MAX_PENDING_PREFETCH) pendingPrefetch.add(iconId);
            return;
        }
        queueIconPipeline(iconId);
    }

    private void pumpPrefetchRequests(int maxRequests) {
        Iterator<String> iterator = pendingPrefetch.iterator();
        int queued = 0;
        // Each visited id leaves the pending set even when skipped, and the loop stops after
        // maxRequests starts or once eight pipelines are active.
        while (iterator.hasNext() && queued < maxRequests && pipelineInFlight.size() < MAX_ACTIVE_ICON_PIPELINES) {
            String iconId = iterator.next();
            iterator.remove();
            if (textures.containsKey(iconId) || metadata.containsKey(iconId)
                    || pipelineInFlight.contains(iconId) || isBackedOff(iconId)) continue;
            queueIconPipeline(iconId);
            queued++;
        }
    }

    private void queueIconPipeline(String iconId) {
        if (closed.get() || !pipelineInFlight.add(iconId)) return;
        if (iconLogs++ < MAX_ICON_LOGS) {
            AgoniaAtlasMod.LOGGER.debug(
                    "Queueing marker icon fetch {} -> {}",
                    sanitizeForLog(iconId),
                    sanitizeForLog(iconUrl(iconId))
            );
        }
        try {
            executor.execute(() -> {
                // Blocks this worker; the body is capped at 1 MiB. On success the decode then runs
                // on the same worker thread.
                var icon = apiClient.fetchBlocking(iconUrl(iconId), null, null, MAX_ICON_RESPONSE_BYTES);
                if (closed.get()) {
                    pipelineInFlight.remove(iconId);
                    return;
                }
                if (icon.successful() && icon.body() != null) {
                    queueDecode(iconId, icon.body());
                } else {
                    registerFailure(iconId);
                    pipelineInFlight.remove(iconId);
                }
            });
        } catch (RejectedExecutionException exception) {
            pipelineInFlight.remove(iconId);
            registerFailure(iconId);
        }
    }

    private void queueDecode(String key, byte[] pngBytes) {
        NativeImage image = null;
        try {
            // The byte cap and the 1024-pixel width, height and pixel-count limits are applied to
            // the raw bytes before NativeImage.read allocates an image; anything thrown lands in
            // the catch below.
            PngImageValidator.validate(
                    pngBytes,
                    MAX_ICON_RESPONSE_BYTES,
                    MAX_SOURCE_ICON_DIMENSION,
                    MAX_SOURCE_ICON_DIMENSION,
                    MAX_SOURCE_ICON_PIXELS
            );
            image = NativeImage.read(pngBytes);
            if (closed.get()) {
                closeImage(image);
                image = null;
                return;
            }
            // CRC32 of the raw PNG bytes, not of the decoded pixels; tick compares it and it
            // becomes IconMetadata.familyKey.
            final long checksum = checksum(pngBytes);
            final int sourceWidth = image.getWidth();
            final int sourceHeight = image.getHeight();
            // scaleForGpu may close the source and return a new image, so the variable must be
            // reassigned; the source size was read first for the metadata.
            image = scaleForGpu(image);
            final IconMetadata info = new IconMetadata(checksum, sourceWidth, sourceHeight);
            if (offerDecoded(DecodeResult.success(key, checksum, image, info))) {
                // Ownership of the image passed to the decoded queue
                image = null;
            } else {
                // Queue full: the image is closed in finally and the slot freed here, since tick
                // will never see this id.
                registerFailure(key);
                pipelineInFlight.remove(key);
            }
        } catch (Throwable throwable) {
            // A failure result is queued so tick frees the slot; if the queue is full the slot is
            // freed here instead.
            if (!closed.get()) {
                registerFailure(key);
                if (!offerDecoded(DecodeResult.failure(key, throwable.toString()))) {
                    pipelineInFlight.remove(key);
                }
            }
        } finally {
            closeImage(image);
            // If close ran during the decode, the slot is freed here because no result will reach
            // tick.
            if (closed.get()) {
                pipelineInFlight.remove(key);
            }
        }
    }

    private static String iconUrl(String iconId) {
        // Ids reach here only after MarkerIconIdPolicy.isSafe in a public method; the configured
        // base URL is joined with no separator added.
        return AgoniaAtlasMod.config().baseUrl() + "images/icon/registered/" + iconId + ".png";
    }

    private static NativeImage scaleForGpu(NativeImage source) {
        final int sourceWidth = source.getWidth();
        final int sourceHeight = source.getHeight();
        final int largestDimension = Math.max(sourceWidth, sourceHeight);
        if (largestDimension <= MAX_GPU_ICON_DIMENSION) return source;
        // Scales the longer side to 128 keeping aspect: 512x256 gives 0.25 and 128x64; 1000x3
        // gives 128x0.384, rounded to 0 and raised to 1.
        final double scale = MAX_GPU_ICON_DIMENSION / (double) largestDimension;
        final int targetWidth = Math.max(1, (int) Math.round(sourceWidth * scale));
        final int targetHeight = Math.max(1, (int) Math.round(sourceHeight * scale));
        final NativeImage resized = new NativeImage(source.format(), targetWidth, targetHeight, false);
        try {
            source.resizeSubRectTo(0, 0, sourceWidth, sourceHeight, resized);
        } catch (Throwable throwable) {
            resized.close();
            throw throwable;
        }
        source.close();
        return resized;
    }

    /**
     * Synchronized so the closed check and the offer cannot interleave with close draining the
     * queue.
     */
    private synchronized boolean offerDecoded(DecodeResult result) {
        return !closed.get() && decodedQueue.offer(result);
    }

    private void evictEldestTextures(Minecraft client) {
        final Iterator<Map.Entry<String, TextureEntry>> iterator = textures.entrySet().iterator();
        // Removes least recently used entries until both limits hold; 64 MiB fits 1024 icons of
        // 128x128 (65536 bytes each), so for full-size icons the 256-entry limit is reached first.
        while ((textures.size() > MAX_TEXTURES || textureBytes > MAX_TEXTURE_BYTES) && iterator.hasNext()) {
            final TextureEntry eldest = iterator.next().getValue();
            iterator.remove();
            textureBytes = Math.max(0L, textureBytes - eldest.decodedBytes());
            releaseTexture(client, eldest.identifier());
        }
    }

    private void evictEldestMetadata() {
        final Iterator<String> iterator = metadata.keySet().iterator();
        // Trimmed to 512 independently of textures, so a texture can outlive its metadata.
        while (metadata.size() > MAX_METADATA_ENTRIES && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    private boolean isBackedOff(String key) {
        final Instant blockedUntil = retryAfter.get(key);
        if (blockedUntil == null) return false;
        if (blockedUntil.isAfter(Instant.now())) return true;
        // Two-argument remove deletes only this expired deadline, not a newer one a worker wrote
        // meanwhile.
        retryAfter.remove(key, blockedUntil);
        return false;
    }

    /**
     * Resetting the count makes the next failure start again at the 30-second backoff.
     */
    private void clearFailure(String key) {
        retryAfter.remove(key);
        failureCounts.remove(key);
    }

    private void registerFailure(String key) {
        // Counts grow without limit; Math.min only bounds the switch value: 1 gives 30 seconds, 2
        // gives 2 minutes, 3 or more give 10 minutes.
        final int failureCount = failureCounts.merge(key, 1, Integer::sum);
        final Duration backoff = switch (Math.min(failureCount, 4)) {
            case 1 -> MIN_RETRY;
            case 2 -> MID_RETRY;
            default -> MAX_RETRY;
        };
        retryAfter.put(key, Instant.now().plus(backoff));
        trimFailureState();
    }

    private void trimFailureState() {
        // Only runs once either map passes 512 entries.
        if (retryAfter.size() <= MAX_FAILURE_STATES && failureCounts.size() <= MAX_FAILURE_STATES) return;
        final Instant now = Instant.now();
        retryAfter.forEach((key, until) -> {
            if (!until.isAfter(now)) retryAfter.remove(key, until);
        });
        // ConcurrentHashMap has no defined order, so which ids lose their backoff here is
        // arbitrary; their counts go with them.
        final Iterator<String> iterator = retryAfter.keySet().iterator();
        while (retryAfter.size() > MAX_FAILURE_STATES && iterator.hasNext()) {
            final String key = iterator.next();
            retryAfter.remove(key);
            failureCounts.remove(key);
        }
        final Iterator<String> failures = failureCounts.keySet().iterator();
        while (failureCounts.size() > MAX_FAILURE_STATES && failures.hasNext()) {
            final String key = failures.next();
            // Counts are removed only for ids without a live deadline, so a backed-off id keeps
            // its escalation.
            if (!retryAfter.containsKey(key)) failureCounts.remove(key);
        }
    }

    /**
     * Errors are logged and swallowed so eviction, replacement and close carry on.
     */
    private static void releaseTexture(Minecraft client, Identifier identifier) {
        try {
            client.getTextureManager().release(identifier);
        } catch (RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.debug("Failed to release marker icon texture {}", identifier, exception);
        }
    }

    private static void closeImage(NativeImage image) {
        if (image == null) return;
        try {
            image.close();
        } catch (RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.debug("Failed to close decoded marker icon", exception);
        }
    }

    private static String sanitizeForLog(String value) {
        // Carriage returns and newlines become underscores so one value cannot split a log line;
        // output keeps at most 256 characters plus an ellipsis.
        final String safe = value == null ? "" : value.replace('\r', '_').replace('\n', '_');
        return safe.length() <= 256 ? safe : safe.substring(0, 256) + "...";
    }

    private static long checksum(byte[] data) {
        final CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    private record TextureEntry(Identifier identifier, long checksum, long decodedBytes) {}

    /**
     * A null image marks a failure result; then only key and errorMessage are meaningful.
     */
    private record DecodeResult(String key, long checksum, NativeImage image, IconMetadata metadata,
                                String errorMessage) {
        static DecodeResult success(String key, long checksum, NativeImage image, IconMetadata metadata) {
            return new DecodeResult(key, checksum, image, metadata, null);
        }

        static DecodeResult failure(String key, String errorMessage) {
            return new DecodeResult(key, 0L, null, null, errorMessage);
        }
    }

    /**
     * familyKey is the CRC of the PNG bytes, and width and height are the source size before
     * downscaling: 64x64 counts as a small square, 256x256 and 64x32 do not.
     */
    public record IconMetadata(long familyKey, int width, int height) {
        public boolean isSmallSquare() {
            return width == height && width <= 128;
        }
    }
}
