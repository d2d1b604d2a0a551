/*
 * Decodes map tile PNG bytes on one daemon thread and uploads the results as dynamic textures on
 * tick, at most maxUploads per call, under this object's lock. getTexture looks tiles up by cache
 * key but compares TileImage objects by identity, so a new object for a cached key starts a
 * re-decode while the old texture stays on screen. pendingSources records which TileImage is being
 * decoded for each key, and decodeInFlight lets only one decode per key run at a time. Resident
 * textures are bounded by a tile count and a byte limit, and eviction removes the least recently
 * used first.
 */
package eu.callatec.atlas.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.MapApiClient;
import eu.callatec.atlas.model.TileImage;
import eu.callatec.atlas.util.PngImageValidator;
import eu.callatec.atlas.util.TextureIdentifierPath;

import java.util.Iterator;
import java.util.LinkedHashMap;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

public final class TileTextureManager {
    private static final int MAX_TILE_PIPELINE_LOGS = 24;
    /**
     * Upper bound on the byte limit no matter how large the tile budget is.
     */
    private static final long MAX_TEXTURE_BYTES = 256L * 1024L * 1024L;

    private final Map<String, TextureEntry> textures = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Cleared per key on upload, on a full handoff queue and on rejection, always with a
     * two-argument remove so a newer source is kept.
     */
    private final Map<String, TileImage> pendingSources = new ConcurrentHashMap<>();
    /**
     * Cleared in the worker's finally, so a new decode for the key can start while an earlier
     * result still waits in decodedQueue.
     */
    private final Set<String> decodeInFlight = ConcurrentHashMap.newKeySet();
    private final Queue<DecodeResult> decodedQueue;
    private final ExecutorService decoder;
    /**
     * Atomic because both the decode thread and the tick thread count log lines.
     */
    private final AtomicInteger pipelineLogs = new AtomicInteger();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final int textureBudget;
    private final long maxTextureBytes;
    /**
     * Sum of decodedBytes over the entries in textures.
     */
    private long textureBytes;

    public TileTextureManager() {
        // Takes the tile budget from the mod config.
        this(AgoniaAtlasMod.config().memoryTileBudget());
    }

    public TileTextureManager(int textureBudget) {
        // The budget is clamped to at least 1. The byte limit is the budget in MiB, capped at 256
        // MiB, so a budget of 100 gives 100 MiB and a budget of 400 gives 256 MiB.
        this.textureBudget = Math.max(1, textureBudget);
        this.maxTextureBytes = Math.min(
            MAX_TEXTURE_BYTES,
            this.textureBudget * 1024L * 1024L
        );
        // The handoff queue holds 8 results, and offerDecoded fails once it is full.
        this.decodedQueue = new ArrayBlockingQueue<>(8);
        // The task queue holds between 8 and 32 tasks, so a budget of 4 gives 8, 20 gives 20 and
        // 500 gives 32. Beyond that, AbortPolicy rejects the submit.
        this.decoder = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(Math.min(32, Math.max(8, this.textureBudget))),
            runnable -> {
                Thread thread = new Thread(runnable, "agonia-atlas-tile-decode");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy()
        );
    }

    /// Returns how many tiles of the given size fit within both the tile and byte budgets.
    public int residentCapacityForTileSize(int tileSize) {
        // Non-positive sizes and sizes whose byte count overflows both return 1.
        if (tileSize <= 0) {
            return 1;
        }
        long decodedBytes;
        try {
            decodedBytes = Math.multiplyExact(
                Math.multiplyExact((long) tileSize, tileSize),
                4L
            );
        } catch (ArithmeticException exception) {
            return 1;
        }
        // Example: a 512 tile uses 1 MiB, and with a budget of 100 (100 MiB) this gives min(100,
        // 100) = 100. A 1024 tile uses 4 MiB and gives 25.
        long byteCapacity = Math.max(1L, this.maxTextureBytes / decodedBytes);
        return (int) Math.min(this.textureBudget, byteCapacity);
    }

    public synchronized Identifier getTexture(Minecraft client, TileImage tileImage) {
        if (this.closed.get() || tileImage == null) {
            return null;
        }
        String key = tileImage.cacheKey();

        TextureEntry existing = this.textures.get(key);
        // Identity comparison, so equal bytes held in a new TileImage still go through decoding,
        // and the upload loop then only rebinds the source.
        if (existing != null && existing.source() == tileImage) {
            return existing.identifier();
        }

        TileImage pendingSource = this.pendingSources.get(key);
        // Queues only when this exact object is not already pending. If another source's decode
        // for the key is still running, queueDecode returns early and a later call retries.
        if (pendingSource != tileImage) {
            queueDecode(tileImage);
        }

        // Keep the previous generation visible until the replacement finishes decoding and uploading.
        return existing == null ? null : existing.identifier();
    }

    public synchronized void tick(Minecraft client, int maxUploads) {
        // A zero or negative maxUploads uploads nothing.
        if (this.closed.get() || maxUploads <= 0) {
            return;
        }
        uploadReadyTextures(client, maxUploads);
    }

    public synchronized void close(Minecraft client) {
        if (!this.closed.compareAndSet(false, true)) {
            return;
        }
        // Interrupts the decoder, which checks closed before handing off and closes its image
        // otherwise.
        this.decoder.shutdownNow();

        DecodeResult pending;
        while ((pending = this.decodedQueue.poll()) != null) {
            // Images still queued are native memory that no upload will take over, so they are
            // closed here.
            closeImage(pending.image());
        }
        for (TextureEntry entry : this.textures.values()) {
            releaseTexture(client, entry.identifier());
        }
        this.textures.clear();
        this.textureBytes = 0L;
        this.pendingSources.clear();
        this.decodeInFlight.clear();
    }

    /**
     * Runs under the getTexture lock. pendingSources is set before submitting so repeated calls
     * with the same object do nothing, and the byte array is cloned so the worker reads its own
     * copy.
     */
    private void queueDecode(TileImage tileImage) {
        String key = tileImage.cacheKey();
        if (this.closed.get() || !this.decodeInFlight.add(key)) {
            return;
        }
        this.pendingSources.put(key, tileImage);
        byte[] pngBytes = tileImage.pngBytes().clone();

        if (this.pipelineLogs.getAndIncrement() < MAX_TILE_PIPELINE_LOGS) {
            AgoniaAtlasMod.LOGGER.debug("Queueing tile decode {} ({} bytes)", key, pngBytes.length);
        }

        try {
            this.decoder.execute(() -> {
                NativeImage image = null;
                try {
                    // Validation runs before NativeImage.read, and anything it throws is handled
                    // in the catch below.
                    PngImageValidator.validate(pngBytes, MapApiClient.IMAGE_MAX_RESPONSE_BYTES, 1024, 1024, 1024L * 1024L);
                    image = NativeImage.read(pngBytes);
                    if (this.closed.get()) {
                        closeImage(image);
                        image = null;
                        return;
                    }
                    if (this.pipelineLogs.getAndIncrement() < MAX_TILE_PIPELINE_LOGS) {
                        AgoniaAtlasMod.LOGGER.debug(
                            "Decoded tile image {} ({}x{})",
                            key,
                            image.getWidth(),
                            image.getHeight()
                        );
                    }

                    // The checksum comes from the cloned bytes, and setting image to null hands
                    // ownership to the upload loop.
                    if (offerDecoded(DecodeResult.success(key, checksum(pngBytes), tileImage, image))) {
                        image = null;
                    } else {
                        // The queue is full and no back-off is recorded, so the next getTexture
                        // call with this object queues it again.
                        this.pendingSources.remove(key, tileImage);
                    }
                } catch (Throwable throwable) {
                    // Failure results carry checksum 0 and no image, and the upload loop only logs
                    // them.
                    if (!this.closed.get() && !offerDecoded(DecodeResult.failure(key, tileImage, throwable.toString()))) {
                        this.pendingSources.remove(key, tileImage);
                    }
                } finally {
                    closeImage(image);
                    this.decodeInFlight.remove(key);
                }
            });
        } catch (RejectedExecutionException exception) {
            // On rejection both markers are cleared so a later frame can retry.
            this.decodeInFlight.remove(key);
            this.pendingSources.remove(key, tileImage);
        }
    }

    /**
     * Runs under the tick lock.
     */
    private void uploadReadyTextures(Minecraft client, int maxUploads) {
        for (int index = 0; index < maxUploads; index++) {
            DecodeResult result = this.decodedQueue.poll();
            if (result == null) {
                return;
            }
            // Clears the pending marker only if it still points to this result's source, so a
            // newer pending TileImage stays recorded.
            this.pendingSources.remove(result.key(), result.source());

            if (result.image() == null) {
                AgoniaAtlasMod.LOGGER.debug(
                    "Failed to decode tile {}: {}",
                    result.key(),
                    result.errorMessage()
                );
                continue;
            }

            TextureEntry existing = this.textures.get(result.key());
            // Same bytes: the entry is rebound to the new source so the identity check in
            // getTexture matches it, and the byte total is unchanged.
            if (existing != null && existing.checksum() == result.checksum()) {
                result.image().close();
                this.textures.put(result.key(), new TextureEntry(
                    existing.identifier(),
                    result.checksum(),
                    result.source(),
                    existing.decodedBytes()
                ));
                continue;
            }

            Identifier identifier;
            try {
                identifier = existing == null
                    ? Identifier.fromNamespaceAndPath(
                        "agonia_atlas",
                        "tile/" + TextureIdentifierPath.encode(result.key())
                    )
                    : existing.identifier();
            } catch (RuntimeException exception) {
                // A single malformed cache key must not stop unrelated tiles from uploading.
                closeImage(result.image());
                AgoniaAtlasMod.LOGGER.debug(
                    "Failed to create tile texture identifier for {}",
                    result.key(),
                    exception
                );
                continue;
            }
            // Decoded size at 4 bytes per pixel.
            long decodedBytes = (long) result.image().getWidth() * result.image().getHeight() * 4L;
            DynamicTexture texture;
            try {
                texture = new DynamicTexture(() -> result.key(), result.image());
            } catch (RuntimeException exception) {
                closeImage(result.image());
                AgoniaAtlasMod.LOGGER.debug(
                    "Failed to create tile texture {}",
                    result.key(),
                    exception
                );
                continue;
            }

            try {
                if (existing != null) {
                    // Releasing first and then registering under the same identifier swaps the
                    // tile in place.
                    releaseTexture(client, existing.identifier());
                }
                client.getTextureManager().register(identifier, texture);
                if (existing != null) {
                    // The old size is subtracted only after register succeeds, and the catch
                    // handles a failed register.
                    this.textureBytes = Math.max(0L, this.textureBytes - existing.decodedBytes());
                }
                this.textures.put(result.key(), new TextureEntry(
                    identifier,
                    result.checksum(),
                    result.source(),
                    decodedBytes
                ));
                this.textureBytes += decodedBytes;
                evictEldestTextures(client);
            } catch (RuntimeException exception) {
                // The entry is dropped after a failure, so the next getTexture call queues a fresh
                // decode.
                texture.close();
                TextureEntry removed = this.textures.remove(result.key());
                if (removed != null) {
                    this.textureBytes = Math.max(0L, this.textureBytes - removed.decodedBytes());
                }
                AgoniaAtlasMod.LOGGER.debug(
                    "Failed to upload tile texture {}",
                    result.key(),
                    exception
                );
                continue;
            }

            if (this.pipelineLogs.getAndIncrement() < MAX_TILE_PIPELINE_LOGS) {
                AgoniaAtlasMod.LOGGER.debug("Uploaded tile texture {} as {}", result.key(), identifier);
            }
        }
    }

    /**
     * Shares the manager lock with close, so no result is added after close drains the queue.
     */
    private synchronized boolean offerDecoded(DecodeResult result) {
        return !this.closed.get() && this.decodedQueue.offer(result);
    }

    private void evictEldestTextures(Minecraft client) {
        Iterator<Map.Entry<String, TextureEntry>> iterator = this.textures.entrySet().iterator();
        // The newest tile stays even when it alone exceeds the byte limit, as in
        // residentCapacityForTileSize.
        while ((this.textures.size() > this.textureBudget || this.textureBytes > this.maxTextureBytes)
            && this.textures.size() > 1 && iterator.hasNext()) {
            TextureEntry eldest = iterator.next().getValue();
            iterator.remove();
            this.textureBytes = Math.max(0L, this.textureBytes - eldest.decodedBytes());
            releaseTexture(client, eldest.identifier());
        }
    }

    /**
     * Failures are logged, so close and eviction continue with the next texture.
     */
    private static void releaseTexture(Minecraft client, Identifier identifier) {
        try {
            client.getTextureManager().release(identifier);
        } catch (RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.debug("Failed to release tile texture {}", identifier, exception);
        }
    }

    private static void closeImage(NativeImage image) {
        if (image != null) {
            try {
                image.close();
            } catch (RuntimeException exception) {
                AgoniaAtlasMod.LOGGER.debug("Failed to close decoded tile image", exception);
            }
        }
    }

    private static long checksum(byte[] data) {
        CRC32 crc32 = new CRC32();
        crc32.update(data);
        return crc32.getValue();
    }

    /**
     * source holds the TileImage whose identity getTexture compares against.
     */
    private record TextureEntry(Identifier identifier, long checksum, TileImage source, long decodedBytes) {
    }

    /**
     * An image of null marks a failure result.
     */
    private record DecodeResult(String key, long checksum, TileImage source, NativeImage image, String errorMessage) {
        static DecodeResult success(String key, long checksum, TileImage source, NativeImage image) {
            return new DecodeResult(key, checksum, source, image, null);
        }

        static DecodeResult failure(String key, TileImage source, String errorMessage) {
            return new DecodeResult(key, 0L, source, null, errorMessage);
        }
    }
}
