/*
 * Fetches player head, body and profile avatar PNGs on a two-thread pool, validates and decodes
 * them on that same worker thread, then uploads a bounded number per tick as dynamic textures
 * under this object's lock. Each getter returns a cached identifier at once, or returns null and
 * queues a fetch. A key stays in pipelineInFlight from queueing until the upload loop takes its
 * result or a failure path removes it, so no key is fetched twice at the same time. Failures set a
 * per-key back-off of 30 seconds, then 2 minutes, then 10 minutes. Textures sit in an
 * access-ordered map that is trimmed by count and decoded bytes, and close releases all of them
 * and makes every later call a no-op.
 */
package eu.callatec.atlas.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.MapApiClient;
import eu.callatec.atlas.model.PlayerTrackerSettings;
import eu.callatec.atlas.model.SquaremapPlayerSnapshot;
import eu.callatec.atlas.model.SquaremapWorldSettings;
import eu.callatec.atlas.util.PlayerHeadUrlPolicy;
import eu.callatec.atlas.util.PngImageValidator;

import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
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

public final class PlayerHeadTextureManager {
    /**
     * Caps the debug lines written through the shared headLogs counter, which both the queue
     * message and the upload message increment.
     */
    private static final int MAX_HEAD_LOGS = 12;
    private static final int MAX_TEXTURES = 256;
    private static final int MAX_FAILURE_STATES = 512;
    /**
     * Limits the fetched response size and is also passed to the PNG validator as its byte limit.
     */
    private static final int MAX_HEAD_RESPONSE_BYTES = 1024 * 1024;
    /**
     * Limit on decoded bytes at 4 bytes per pixel, so 64 textures of 512x512 (1 MiB each) reach
     * it.
     */
    private static final long MAX_TEXTURE_BYTES = 64L * 1024L * 1024L;
    private static final Duration MIN_RETRY = Duration.ofSeconds(30);
    private static final Duration MID_RETRY = Duration.ofMinutes(2);
    private static final Duration MAX_RETRY = Duration.ofMinutes(10);

    /**
     * Access order is enabled, so get and put move an entry to the end and iteration starts at the
     * least recently used entry, which evictEldestTextures relies on.
     */
    private final Map<String, TextureEntry> textures = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Concurrent because worker threads remove keys without holding the lock, and add returning
     * false is what rejects a duplicate fetch.
     */
    private final Set<String> pipelineInFlight = ConcurrentHashMap.newKeySet();
    /**
     * Bounded handoff from worker threads to tick; when it is full, offer fails and the key is
     * treated as a failure.
     */
    private final Queue<DecodeResult> decodedQueue = new ArrayBlockingQueue<>(16);
    /**
     * Both failure maps are concurrent because registerFailure also runs on worker threads outside
     * the lock.
     */
    private final Map<String, Instant> retryAfter = new ConcurrentHashMap<>();
    private final Map<String, Integer> failureCounts = new ConcurrentHashMap<>();
    /**
     * Two daemon threads with a queue of 32; AbortPolicy throws RejectedExecutionException once
     * both threads are busy and the queue is full, and queueFetch handles that.
     */
    private final ExecutorService fetchExecutor = new ThreadPoolExecutor(
        2, 2, 0L, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32), runnable -> {
            Thread thread = new Thread(runnable, "agonia-atlas-player-heads");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
    private final MapApiClient apiClient = new MapApiClient();
    private final AtomicBoolean closed = new AtomicBoolean();
    private int headLogs;
    /**
     * Sum of decodedBytes over every entry in textures, kept up to date by upload, eviction and
     * close.
     */
    private long textureBytes;

    /**
     * Returns null when heads are unsupported, while backed off, or while a fetch is pending, so
     * callers must ask again on later frames until the texture is uploaded.
     */
    public synchronized Identifier getTexture(
        Minecraft client,
        SquaremapPlayerSnapshot player,
        SquaremapWorldSettings worldSettings
    ) {
        if (this.closed.get()) {
            return null;
        }
        PlayerTrackerSettings tracker = worldSettings.playerTracker();
        if (!tracker.hasHeadSupport()) {
            return null;
        }

        String key = player.uuid().toString();
        TextureEntry existing = this.textures.get(key);
        if (existing != null) {
            return existing.identifier();
        }
        if (isBackedOff(key)) {
            return null;
        }

        String url = PlayerHeadUrlPolicy.build(tracker.headsUrl(), player.uuid(), player.name()).orElse(null);
        // If the URL policy yields nothing, the key is backed off like a failed fetch, so the URL
        // is not rebuilt on every frame.
        if (url == null) {
            registerFailure(key);
            return null;
        }

        queueFetch(key, url);

        return null;
    }

    public synchronized Identifier getBodyTexture(Minecraft client, SquaremapPlayerSnapshot player) {
        if (this.closed.get()) {
            return null;
        }
        // The prefix keeps a player's body texture apart from their head texture, which is keyed
        // by the bare UUID.
        String key = "body:" + player.uuid();
        TextureEntry existing = this.textures.get(key);
        if (existing != null) {
            return existing.identifier();
        }
        if (isBackedOff(key)) {
            return null;
        }

        String uuid = player.uuid().toString().replace("-", "");
        queueFetch(key, "https://mc-heads.net/body/" + uuid + "/100");

        return null;
    }

    public synchronized Identifier getProfileHeadTexture(Minecraft client, UUID uuid) {
        // A null UUID returns null without queuing anything or recording a failure.
        if (this.closed.get() || uuid == null) {
            return null;
        }
        String key = "profile:" + uuid;
        TextureEntry existing = this.textures.get(key);
        if (existing != null) {
            return existing.identifier();
        }
        if (isBackedOff(key)) {
            return null;
        }

        String cleanUuid = uuid.toString().replace("-", "");
        queueFetch(key, "https://mc-heads.net/avatar/" + cleanUuid + "/32");

        return null;
    }

    public synchronized void tick(Minecraft client, int maxUploads) {
        // A zero or negative maxUploads uploads nothing and leaves decoded results in the queue.
        if (this.closed.get() || maxUploads <= 0) {
            return;
        }
        uploadReadyTextures(client, maxUploads);
    }

    public synchronized void close(Minecraft client) {
        // compareAndSet lets only the first call clean up, and later getters see closed and return
        // null.
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        // Interrupts the workers, and each one checks closed before handing back a result.
        this.fetchExecutor.shutdownNow();
        this.apiClient.close();

        DecodeResult pending;
        // Queued images are native memory that no upload will take over, so they are closed here.
        while ((pending = this.decodedQueue.poll()) != null) {
            closeImage(pending.image());
        }
        for (TextureEntry entry : this.textures.values()) {
            releaseTexture(client, entry.identifier());
        }
        this.textures.clear();
        this.textureBytes = 0L;
        this.pipelineInFlight.clear();
        this.retryAfter.clear();
        this.failureCounts.clear();
    }

    /**
     * Runs under the caller's lock. pipelineInFlight.add both checks for a fetch already underway
     * and claims the key.
     */
    private void queueFetch(String key, String url) {
        if (this.closed.get() || !this.pipelineInFlight.add(key)) {
            return;
        }

        if (this.headLogs++ < MAX_HEAD_LOGS) {
            AgoniaAtlasMod.LOGGER.debug("Queueing player head fetch {} -> {}", key, url);
        }

        try {
            // The task runs on a pool thread without the lock, so it uses only concurrent state
            // and offerDecoded.
            this.fetchExecutor.execute(() -> {
                MapApiClient.FetchResult result = this.apiClient.fetchBlocking(
                    url,
                    null,
                    null,
                    MAX_HEAD_RESPONSE_BYTES
                );
                // A fetch that finishes after close is dropped and records no failure.
                if (this.closed.get()) {
                    this.pipelineInFlight.remove(key);
                    return;
                }
                if (!result.successful() || result.body() == null) {
                    registerFailure(key);
                    this.pipelineInFlight.remove(key);
                    return;
                }

                // The CRC32 of the raw bytes lets the upload loop skip re-uploading an identical
                // image.
                queueDecode(key, checksum(result.body()), result.body());
            });
        } catch (RejectedExecutionException exception) {
            // The pool is saturated, so the key is freed and backed off rather than being left
            // marked as in flight.
            this.pipelineInFlight.remove(key);
            registerFailure(key);
        }
    }

    /**
     * Runs on a fetch worker. The validator runs before NativeImage.read, and anything it throws
     * takes the same catch path as a decode error. Setting image to null marks the moment
     * ownership passes to the upload loop, so finally closes the image only if it was never handed
     * off.
     */
    private void queueDecode(String key, long checksum, byte[] pngBytes) {
        NativeImage image = null;
        try {
            PngImageValidator.validate(pngBytes, MAX_HEAD_RESPONSE_BYTES, 512, 512, 256L * 1024L);
            image = NativeImage.read(pngBytes);
            if (this.closed.get()) {
                closeImage(image);
                image = null;
                return;
            }
            if (offerDecoded(DecodeResult.success(key, checksum, image))) {
                image = null;
            } else {
                // The handoff queue is full, so the image is closed in finally and the key backs
                // off.
                registerFailure(key);
                this.pipelineInFlight.remove(key);
            }
        } catch (Throwable throwable) {
            // The failure result lets the upload loop free the key and log the error, and if even
            // that offer fails, the key is freed here.
            if (!this.closed.get()) {
                registerFailure(key);
                if (!offerDecoded(DecodeResult.failure(key, checksum, throwable.toString()))) {
                    this.pipelineInFlight.remove(key);
                }
            }
        } finally {
            closeImage(image);
            // After close, nothing will consume the key, so it is removed whichever path ran.
            if (this.closed.get()) {
                this.pipelineInFlight.remove(key);
            }
        }
    }

    /**
     * Runs under the tick lock and handles at most maxUploads results. Freeing the key first
     * allows a later refetch whatever the outcome.
     */
    private void uploadReadyTextures(Minecraft client, int maxUploads) {
        for (int index = 0; index < maxUploads; index++) {
            DecodeResult result = this.decodedQueue.poll();
            if (result == null) {
                return;
            }
            this.pipelineInFlight.remove(result.key());

            if (result.image() == null) {
                AgoniaAtlasMod.LOGGER.debug(
                    "Failed to decode player head {}: {}",
                    result.key(),
                    result.errorMessage()
                );
                continue;
            }

            TextureEntry existing = this.textures.get(result.key());
            // Identical bytes: the new image is discarded and the current texture kept, and the
            // failure state is cleared.
            if (existing != null && existing.checksum() == result.checksum()) {
                result.image().close();
                clearFailure(result.key());
                continue;
            }

            // A replacement reuses the existing identifier, so identifiers callers already hold
            // stay valid. For example, the key body:1234-ABCD becomes player_head/body_1234-abcd.
            Identifier identifier = existing == null
                ? Identifier.fromNamespaceAndPath(
                    "agonia_atlas",
                    "player_head/" + sanitize(result.key())
                )
                : existing.identifier();
            // Decoded size at 4 bytes per pixel, so a 32x32 avatar counts 4096 bytes.
            long decodedBytes = (long) result.image().getWidth() * result.image().getHeight() * 4L;
            DynamicTexture texture;
            try {
                // If construction throws, the texture never owned the image, so it is closed here.
                texture = new DynamicTexture(() -> "player-head:" + result.key(), result.image());
            } catch (RuntimeException exception) {
                closeImage(result.image());
                registerFailure(result.key());
                AgoniaAtlasMod.LOGGER.debug("Failed to create player head texture {}", result.key(), exception);
                continue;
            }

            try {
                if (existing != null) {
                    // The old texture is released before the new one is registered under the same
                    // identifier.
                    releaseTexture(client, existing.identifier());
                }
                client.getTextureManager().register(identifier, texture);
                if (existing != null) {
                    // The old size is subtracted only after register succeeds. If register throws,
                    // the catch removes the entry and subtracts it there instead.
                    this.textureBytes = Math.max(0L, this.textureBytes - existing.decodedBytes());
                }
                this.textures.put(result.key(), new TextureEntry(identifier, result.checksum(), decodedBytes));
                this.textureBytes += decodedBytes;
                evictEldestTextures(client);
            } catch (RuntimeException exception) {
                // On failure the entry is dropped too, so the next getter refetches once the
                // back-off expires.
                texture.close();
                TextureEntry removed = this.textures.remove(result.key());
                if (removed != null) {
                    this.textureBytes = Math.max(0L, this.textureBytes - removed.decodedBytes());
                }
                registerFailure(result.key());
                AgoniaAtlasMod.LOGGER.debug("Failed to upload player head texture {}", result.key(), exception);
                continue;
            }
            clearFailure(result.key());

            if (this.headLogs++ < MAX_HEAD_LOGS) {
                AgoniaAtlasMod.LOGGER.debug("Uploaded player head texture {} as {}", result.key(), identifier);
            }
        }
    }

    /**
     * Takes the manager lock so a worker cannot add a result after close has drained the queue,
     * because close holds the same lock and sets closed first.
     */
    private synchronized boolean offerDecoded(DecodeResult result) {
        return !this.closed.get() && this.decodedQueue.offer(result);
    }

    /**
     * Removes entries from the least recently used end. For example, with 257 textures and bytes
     * under the limit, one entry is evicted. The entry just added is last in order and goes only
     * if the byte limit is still exceeded after all the others.
     */
    private void evictEldestTextures(Minecraft client) {
        Iterator<Map.Entry<String, TextureEntry>> iterator = this.textures.entrySet().iterator();
        while ((this.textures.size() > MAX_TEXTURES || this.textureBytes > MAX_TEXTURE_BYTES)
            && iterator.hasNext()) {
            TextureEntry eldest = iterator.next().getValue();
            iterator.remove();
            this.textureBytes = Math.max(0L, this.textureBytes - eldest.decodedBytes());
            releaseTexture(client, eldest.identifier());
        }
    }

    private boolean isBackedOff(String key) {
        Instant blockedUntil = this.retryAfter.get(key);
        if (blockedUntil == null) {
            return false;
        }
        if (blockedUntil.isAfter(Instant.now())) {
            return true;
        }
        // The two-argument remove leaves in place a newer deadline that another thread put
        // meanwhile.
        this.retryAfter.remove(key, blockedUntil);
        return false;
    }

    private void clearFailure(String key) {
        this.retryAfter.remove(key);
        this.failureCounts.remove(key);
    }

    private void registerFailure(String key) {
        int failures = this.failureCounts.merge(key, 1, Integer::sum);
        // A first failure waits 30 seconds, a second waits 2 minutes, and a third or later waits
        // 10 minutes. Capping at 4 routes 3 and 4 to default.
        Duration backoff = switch (Math.min(failures, 4)) {
            case 1 -> MIN_RETRY;
            case 2 -> MID_RETRY;
            default -> MAX_RETRY;
        };
        this.retryAfter.put(key, Instant.now().plus(backoff));
        trimFailureState();
    }

    /**
     * Only acts once either map exceeds 512 entries. It drops expired deadlines first, then
     * arbitrary keys (ConcurrentHashMap order) from both maps, then counts that have no deadline.
     * Keys dropped this way lose their back-off, and their count restarts at 1.
     */
    private void trimFailureState() {
        if (this.retryAfter.size() <= MAX_FAILURE_STATES
            && this.failureCounts.size() <= MAX_FAILURE_STATES) {
            return;
        }
        Instant now = Instant.now();
        this.retryAfter.forEach((key, until) -> {
            if (!until.isAfter(now)) {
                this.retryAfter.remove(key, until);
            }
        });
        Iterator<String> iterator = this.retryAfter.keySet().iterator();
        while (this.retryAfter.size() > MAX_FAILURE_STATES && iterator.hasNext()) {
            String key = iterator.next();
            this.retryAfter.remove(key);
            this.failureCounts.remove(key);
        }
        Iterator<String> failures = this.failureCounts.keySet().iterator();
        while (this.failureCounts.size() > MAX_FAILURE_STATES && failures.hasNext()) {
            String key = failures.next();
            if (!this.retryAfter.containsKey(key)) {
                this.failureCounts.remove(key);
            }
        }
    }

    /**
     * Errors are logged rather than thrown, so close and eviction keep going past a bad texture.
     */
    private static void releaseTexture(Minecraft client, Identifier identifier) {
        try {
            client.getTextureManager().release(identifier);
        } catch (RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.debug("Failed to release player head texture {}", identifier, exception);
        }
    }

    private static void closeImage(NativeImage image) {
        if (image != null) {
            try {
                image.close();
            } catch (RuntimeException exception) {
                AgoniaAtlasMod.LOGGER.debug("Failed to close decoded player head", exception);
            }
        }
    }

    private static String sanitize(String value) {
        // Lowercases the key and replaces every character outside a-z, 0-9, /, ., _ and - with _.
        return value.toLowerCase().replaceAll("[^a-z0-9/._-]", "_");
    }

    private static long checksum(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return crc32.getValue();
    }

    /**
     * decodedBytes is stored so eviction and replacement can subtract exactly what was added.
     */
    private record TextureEntry(Identifier identifier, long checksum, long decodedBytes) {
    }

    /**
     * A null image marks a failure result, and errorMessage is set only in that case.
     */
    private record DecodeResult(String key, long checksum, NativeImage image, String errorMessage) {
        static DecodeResult success(String key, long checksum, NativeImage image) {
            return new DecodeResult(key, checksum, image, null);
        }

        static DecodeResult failure(String key, long checksum, String errorMessage) {
            return new DecodeResult(key, checksum, null, errorMessage);
        }
    }
}
