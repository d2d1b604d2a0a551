/*
 * Keeps rendered map tiles in a bounded in-memory least-recently-used map, and raw fetched
 * payloads with their etag and lastModified values on disk. Disk entries are keyed by the SHA-256
 * hex of the cache key. The memory methods synchronize on the instance. The disk methods lock one
 * of 64 striped monitors picked from that hex id, so read, write, invalidate and pruning of one
 * entry never interleave. Each entry is a .bin body plus a .properties file holding its length and
 * digest, and read discards any entry that fails these checks. Writes go through temp files, and a
 * successful write may trigger one thread to prune orphans, stale temp files and the oldest
 * entries.
 */
package eu.callatec.atlas.api;

import eu.callatec.atlas.AgoniaAtlasConfig;
import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.model.TileImage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class MapCache {
    /**
     * 8 MiB; this is also the ceiling the constructor clamps any requested per-entry limit to.
     */
    static final long DEFAULT_MAX_ENTRY_BYTES = 8L * 1024 * 1024;
    /**
     * 32 KiB cap on a metadata file, enforced after write stores it and again before read loads
     * it.
     */
    private static final long MAX_METADATA_BYTES = 32L * 1024;
    private static final int MAX_METADATA_VALUE_LENGTH = 4096;
    private static final String BIN_EXTENSION = ".bin";
    private static final String META_EXTENSION = ".properties";
    private static final String BODY_LENGTH_PROPERTY = "bodyLength";
    private static final String BODY_SHA256_PROPERTY = "bodySha256";

    /**
     * Number of striped monitors; unrelated entries whose ids land on the same stripe simply wait
     * for each other.
     */
    private static final int IO_LOCK_COUNT = 64;
    /**
     * The memory byte cap grows by 1 MiB per allowed tile, up to 256 MiB. A budget of 100 tiles
     * gives 100 MiB; a budget of 500 gives 256 MiB.
     */
    private static final long MEMORY_BYTES_PER_CONFIGURED_TILE = 1024L * 1024L;
    private static final long MAX_MEMORY_TILE_BYTES = 256L * 1024 * 1024;

    private static final int MAX_DISK_CACHE_ENTRIES = 32_768;
    private static final long STALE_TEMP_FILE_MILLIS = Duration.ofHours(24L).toMillis();
    /**
     * A prune runs once 128 writes or 16 MiB have accumulated, or when the 60-second deadline has
     * passed, whichever comes first.
     */
    private static final int MAX_WRITES_BETWEEN_PRUNES = 128;
    private static final long MAX_BYTES_BETWEEN_PRUNES = 16L * 1024 * 1024;
    /**
     * Matches names made by Files.createTempFile(root, id + ".", ".data.tmp"): 64 lowercase hex
     * characters, a dot, the random part, then .data.tmp or .meta.tmp.
     */
    private static final Pattern CACHE_TEMP_FILE =
            Pattern.compile("[0-9a-f]{64}\\..+\\.(?:data|meta)\\.tmp");

    private final Path root;
    private final boolean diskEnabled;
    private final long maxDiskBytes;
    private final long maxEntryBytes;
    private final int memoryTileBudget;
    private final long maxMemoryTileBytes;
    /**
     * Guarded by this, together with memoryTileBytes. It is access-ordered, so iteration starts at
     * the least recently used tile.
     */
    private final Map<String, TileImage> tileMemoryCache;
    private final Object[] ioLocks = new Object[IO_LOCK_COUNT];
    private final Object pruneLock = new Object();
    private final AtomicInteger writesSincePrune = new AtomicInteger();
    private final AtomicLong bytesSincePrune = new AtomicLong();
    private final AtomicBoolean pruneInProgress = new AtomicBoolean();

    /**
     * Running sum of pngBytes lengths of the tiles currently in tileMemoryCache.
     */
    private long memoryTileBytes;
    /**
     * Starts at 0, so the first successful write always prunes.
     */
    private volatile long nextPruneAtMillis;

    public MapCache(AgoniaAtlasConfig config) {
        // Converts megabytes to bytes; 64 becomes 67,108,864. A negative setting becomes 0, which
        // disables the disk cache.
        this(config.cacheDirectory(), config.diskCacheEnabled(),
                Math.max(0, config.diskCacheMb()) * 1024L * 1024L,
                config.memoryTileBudget(), DEFAULT_MAX_ENTRY_BYTES);
    }

    MapCache(Path root, boolean requestedDiskCacheEnabled, long maxDiskBytes,
            int memoryTileBudget, long maxEntryBytes) {
        this.root = root.toAbsolutePath().normalize();
        this.maxDiskBytes = Math.max(0L, maxDiskBytes);
        // A zero byte limit turns the disk cache off even when it is requested.
        this.diskEnabled = requestedDiskCacheEnabled && this.maxDiskBytes > 0;
        // Clamps the entry limit to the range 1 byte to 8 MiB.
        this.maxEntryBytes = Math.max(1L, Math.min(maxEntryBytes, DEFAULT_MAX_ENTRY_BYTES));
        this.memoryTileBudget = Math.max(1, memoryTileBudget);
        this.maxMemoryTileBytes = Math.min(MAX_MEMORY_TILE_BYTES,
                saturatedMultiply(this.memoryTileBudget, MEMORY_BYTES_PER_CONFIGURED_TILE));
        // The true access-order flag makes get move a tile to the tail, so eviction from the head
        // removes the least recently used tile.
        this.tileMemoryCache = new LinkedHashMap<>(16, 0.75f, true);
        for (int i = 0; i < ioLocks.length; i++) {
            ioLocks[i] = new Object();
        }
        if (this.diskEnabled) {
            try {
                Files.createDirectories(this.root);
            } catch (IOException exception) {
                // Failure is only logged; write calls createDirectories again before each entry.
                AgoniaAtlasMod.LOGGER.warn("Failed to create cache directory {}", this.root, exception);
            }
        }
    }

    /**
     * Synchronized even though it only reads, because get on an access-ordered map reorders it.
     */
    public synchronized Optional<TileImage> getTile(String cacheKey) {
        return Optional.ofNullable(tileMemoryCache.get(cacheKey));
    }

    public synchronized void putTile(TileImage tileImage) {
        TileImage previous = tileMemoryCache.put(tileImage.cacheKey(), tileImage);
        // Replacing an existing key removes the old tile's bytes before the new tile's bytes are
        // added.
        if (previous != null) {
            memoryTileBytes -= previous.pngBytes().length;
        }
        memoryTileBytes = saturatedAdd(memoryTileBytes, tileImage.pngBytes().length);
        Iterator<Map.Entry<String, TileImage>> iterator = tileMemoryCache.entrySet().iterator();
        // Evicts from the head until both limits hold. With a budget of 2 holding A and B, putting
        // C removes A. A new tile larger than the byte cap ends up evicting every tile, itself
        // last, and the hasNext check stops the loop once the map is empty.
        while (tileMemoryCache.size() > memoryTileBudget
                || memoryTileBytes > maxMemoryTileBytes) {
            if (!iterator.hasNext()) {
                break;
            }
            TileImage eldest = iterator.next().getValue();
            iterator.remove();
            // Clamped at zero because the total may have been saturated at Long.MAX_VALUE.
            memoryTileBytes = Math.max(0L, memoryTileBytes - eldest.pngBytes().length);
        }
    }

    public Optional<CachedPayload> read(String cacheKey) {
        if (!diskEnabled) {
            return Optional.empty();
        }
        // The id is always 64 hex characters, so the key text never reaches a file path.
        String id = hash(cacheKey);
        synchronized (lockFor(id)) {
            Path dataPath = root.resolve(id + BIN_EXTENSION);
            Path metaPath = root.resolve(id + META_EXTENSION);
            // Symbolic links count as absent. A missing file is a plain miss and deletes nothing.
            if (!isRegularCacheFile(dataPath) || !isRegularCacheFile(metaPath)) {
                return Optional.empty();
            }
            try {
                long dataSize = Files.size(dataPath);
                long metaSize = Files.size(metaPath);
                // Sizes are checked before either file is read into memory.
                if (dataSize < 0 || dataSize > maxEntryBytes
                        || metaSize < 0 || metaSize > MAX_METADATA_BYTES) {
                    throw new IOException("Cache entry exceeds its size limit");
                }
                Properties properties = new Properties();
                try (InputStream metadataInput = new ByteArrayInputStream(
                        readBounded(metaPath, MAX_METADATA_BYTES))) {
                    properties.load(metadataInput);
                }
                byte[] body = readBounded(dataPath, maxEntryBytes);
                // readBounded caps growth after the size check, and this comparison catches a file
                // that shrank or grew in between.
                if (body.length != dataSize) {
                    throw new IOException("Cache entry changed while it was being read");
                }
                verifyBodyMetadata(body, properties);
                // A missing fetchedAt reads as 0, the epoch, which is accepted. Times more than
                // five minutes ahead of the clock are rejected. A malformed number throws
                // NumberFormatException, which the catch below handles.
                long fetchedAtEpochMillis = Long.parseLong(properties.getProperty("fetchedAt", "0").trim());
                long now = System.currentTimeMillis();
                if (fetchedAtEpochMillis < 0
                        || fetchedAtEpochMillis > now + Duration.ofMinutes(5).toMillis()) {
                    throw new IOException("Cache timestamp is outside safe bounds");
                }
                Instant fetchedAt = Instant.ofEpochMilli(fetchedAtEpochMillis);
                return Optional.of(new CachedPayload(body, blankToNull(properties.getProperty("etag")),
                        blankToNull(properties.getProperty("lastModified")), fetchedAt));
            } catch (IOException | RuntimeException exception) {
                AgoniaAtlasMod.LOGGER.debug("Discarding unreadable cache entry for {}", cacheKey, exception);
                deleteEntryFiles(dataPath, metaPath);
                return Optional.empty();
            }
        }
    }

    public void write(String cacheKey, byte[] body, String etag, String lastModified) {
        // Null or oversized bodies are skipped without logging.
        if (!diskEnabled || body == null || body.length > maxEntryBytes) {
            return;
        }
        String id = hash(cacheKey);
        boolean written = false;
        synchronized (lockFor(id)) {
            Path tempData = null;
            Path tempMetadata = null;
            try {
                Files.createDirectories(root);
                Path dataPath = root.resolve(id + BIN_EXTENSION);
                Path metaPath = root.resolve(id + META_EXTENSION);
                // Temp files are created inside root, on the same file system as the targets, so
                // the moves can be atomic. Their names match CACHE_TEMP_FILE, which lets pruning
                // remove leftovers.
                tempData = Files.createTempFile(root, id + ".", ".data.tmp");
                tempMetadata = Files.createTempFile(root, id + ".", ".meta.tmp");
                Files.write(tempData, body);
                Properties properties = new Properties();
                properties.setProperty("etag", boundedMetadataValue(etag));
                properties.setProperty("lastModified", boundedMetadataValue(lastModified));
                properties.setProperty("fetchedAt", Long.toString(System.currentTimeMillis()));
                // Stored length and digest let read reject a body that does not belong to this
                // metadata.
                properties.setProperty(BODY_LENGTH_PROPERTY, Integer.toString(body.length));
                properties.setProperty(BODY_SHA256_PROPERTY, hashBytes(body));
                try (OutputStream out = Files.newOutputStream(tempMetadata)) {
                    properties.store(out, null);
                }
                // Checked after storing because escaping in properties.store can make the file
                // longer than the raw values.
                if (Files.size(tempMetadata) > MAX_METADATA_BYTES) {
                    throw new IOException("Cache metadata exceeds its size limit");
                }
                // The body moves before the metadata. A reader takes the same stripe lock, so it
                // never sees the state between the two moves.
                moveReplacing(tempData, dataPath);
                // Cleared so the finally block does not delete the file that was already moved.
                tempData = null;
                moveReplacing(tempMetadata, metaPath);
                tempMetadata = null;
                written = true;
            } catch (IOException exception) {
                AgoniaAtlasMod.LOGGER.debug("Failed to write cache for {}", cacheKey, exception);
            } finally {
                deleteQuietly(tempData);
                deleteQuietly(tempMetadata);
            }
        }
        // Pruning runs after the stripe lock is released, because pruneDiskCache takes stripe
        // locks itself.
        if (written) {
            maybePruneDiskCache(body.length);
        }
    }

    public void invalidate(String cacheKey) {
        if (!diskEnabled) {
            return;
        }
        String id = hash(cacheKey);
        synchronized (lockFor(id)) {
            deleteEntryFiles(root.resolve(id + BIN_EXTENSION), root.resolve(id + META_EXTENSION));
        }
    }

    private void maybePruneDiskCache(int writtenBytes) {
        long now = System.currentTimeMillis();
        int writes = writesSincePrune.incrementAndGet();
        long bytes = bytesSincePrune.updateAndGet(current ->
                saturatedAdd(current, Math.max(0L, writtenBytes)));
        // Example: the 10th write of 1 MiB within the minute returns here, while a write past the
        // deadline continues.
        if (writes < MAX_WRITES_BETWEEN_PRUNES
                && bytes < MAX_BYTES_BETWEEN_PRUNES
                && now < nextPruneAtMillis) {
            return;
        }
        // Only one thread prunes at a time; others return at once instead of waiting.
        if (!pruneInProgress.compareAndSet(false, true)) {
            return;
        }
        // Counters reset before pruning, so writes made during the prune count toward the next
        // one.
        writesSincePrune.set(0);
        bytesSincePrune.set(0L);
        nextPruneAtMillis = now + 60_000L;
        try {
            pruneDiskCache();
        } finally {
            pruneInProgress.set(false);
        }
    }

    private void pruneDiskCache() {
        synchronized (pruneLock) {
            try {
                List<Path> snapshot;
                // Takes a snapshot of regular files only; directories and links are ignored.
                try (Stream<Path> stream = Files.list(root)) {
                    snapshot = stream
                            .filter(MapCache::isRegularCacheFile)
                            .toList();
                }
                List<Path> entries = new ArrayList<>();
                long staleBefore = System.currentTimeMillis() - STALE_TEMP_FILE_MILLIS;
                for (Path path : snapshot) {
                    String fileName = path.getFileName().toString();
                    if (fileName.endsWith(BIN_EXTENSION)) {
                        String id = fileName.substring(0, fileName.length() - BIN_EXTENSION.length());
                        // A .bin file is kept only when its .properties sibling exists, checked
                        // under that entry's lock. Metadata without a body is deleted in the next
                        // branch.
                        synchronized (lockFor(id)) {
                            if (isRegularCacheFile(root.resolve(id + META_EXTENSION))) {
                                entries.add(path);
                            } else {
                                deleteQuietly(path);
                            }
                        }
                    } else if (fileName.endsWith(META_EXTENSION)) {
                        String id = fileName.substring(0, fileName.length() - META_EXTENSION.length());
                        synchronized (lockFor(id)) {
                            if (!isRegularCacheFile(root.resolve(id + BIN_EXTENSION))) {
                                deleteQuietly(path);
                            }
                        }
                    } else if (CACHE_TEMP_FILE.matcher(fileName).matches()
                            && lastModifiedMillis(path) < staleBefore) {
                        // The first 64 characters are the entry id, which selects the same stripe
                        // that write used.
                        String id = fileName.substring(0, 64);
                        synchronized (lockFor(id)) {
                            if (lastModifiedMillis(path) < staleBefore) {
                                deleteQuietly(path);
                            }
                        }
                    }
                }

                long totalBytes = 0L;
                for (Path path : entries) {
                    String id = cacheFileStem(path, BIN_EXTENSION);
                    synchronized (lockFor(id)) {
                        if (isRegularCacheFile(path)) {
                            // Each entry counts its body and its metadata file.
                            totalBytes = saturatedAdd(totalBytes, entrySize(path));
                        }
                    }
                }
                if (totalBytes <= maxDiskBytes
                        && entries.size() <= MAX_DISK_CACHE_ENTRIES) {
                    return;
                }
                // Oldest modification time goes first. An unreadable time reads as 0, so that
                // entry is evicted first.
                entries.sort(Comparator.comparingLong(MapCache::lastModifiedMillis));
                int remainingEntries = entries.size();
                // Example: with a 100 MiB limit and 120 MiB on disk, the oldest entries are
                // deleted until at most 100 MiB remain and the count is within 32,768.
                for (Path dataPath : entries) {
                    if (totalBytes <= maxDiskBytes
                            && remainingEntries <= MAX_DISK_CACHE_ENTRIES) {
                        break;
                    }
                    String id = cacheFileStem(dataPath, BIN_EXTENSION);
                    synchronized (lockFor(id)) {
                        // The entry may have been invalidated or discarded after the snapshot was
                        // taken.
                        if (!isRegularCacheFile(dataPath)) {
                            continue;
                        }
                        // An IOException here aborts the rest of the prune; the catch below logs
                        // it.
                        long evictedBytes = entrySize(dataPath);
                        deleteEntryFiles(dataPath, metaPathFor(dataPath));
                        totalBytes = Math.max(0L, totalBytes - evictedBytes);
                        remainingEntries--;
                    }
                }
            } catch (IOException exception) {
                AgoniaAtlasMod.LOGGER.debug("Failed to prune disk cache {}", root, exception);
            }
        }
    }

    private Object lockFor(String id) {
        // Clearing the sign bit keeps the index non-negative even for Integer.MIN_VALUE, where
        // Math.abs would stay negative. Equal ids always map to the same monitor.
        return ioLocks[(id.hashCode() & Integer.MAX_VALUE) % ioLocks.length];
    }

    /**
     * Absent or blank keys skip their check, so metadata without them still passes.
     */
    private static void verifyBodyMetadata(byte[] body, Properties properties) throws IOException {
        String rawLength = properties.getProperty(BODY_LENGTH_PROPERTY);
        if (rawLength != null && !rawLength.isBlank()) {
            long expectedLength;
            try {
                expectedLength = Long.parseLong(rawLength.trim());
            } catch (NumberFormatException exception) {
                throw new IOException("Invalid cached body length", exception);
            }
            if (expectedLength != body.length) {
                throw new IOException("Cached body length does not match metadata");
            }
        }
        String expectedDigest = properties.getProperty(BODY_SHA256_PROPERTY);
        if (expectedDigest != null && !expectedDigest.isBlank()) {
            byte[] expectedBytes = expectedDigest.trim().getBytes(StandardCharsets.US_ASCII);
            byte[] receivedBytes = hashBytes(body).getBytes(StandardCharsets.US_ASCII);
            // Compares the two hex strings as ASCII bytes over their full length.
            if (!MessageDigest.isEqual(expectedBytes, receivedBytes)) {
                throw new IOException("Cached body digest does not match metadata");
            }
        }
    }

    private static boolean isRegularCacheFile(Path path) {
        return Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS);
    }

    private static byte[] readBounded(Path path, long maxBytes) throws IOException {
        try (InputStream input = Files.newInputStream(path);
                ByteArrayOutputStream output = new ByteArrayOutputStream(
                        (int) Math.min(8192L, maxBytes))) {
            byte[] buffer = new byte[8192];
            long total = 0L;
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                // Written as a subtraction so total + read cannot overflow. With maxBytes 10,
                // total 8 and read 3, 8 > 7 throws, while a file of exactly maxBytes passes.
                if (total > maxBytes - read) {
                    throw new IOException("Cache entry exceeds its size limit");
                }
                output.write(buffer, 0, read);
                total += read;
            }
            return output.toByteArray();
        }
    }

    private static long entrySize(Path dataPath) throws IOException {
        long dataSize = Files.size(dataPath);
        Path metaPath = metaPathFor(dataPath);
        // A missing metadata file counts as 0 bytes.
        long metaSize = isRegularCacheFile(metaPath) ? Files.size(metaPath) : 0L;
        return saturatedAdd(dataSize, metaSize);
    }

    private static long saturatedAdd(long left, long right) {
        // Assumes left is non-negative. With left = Long.MAX_VALUE - 1 and right = 5, the result
        // saturates at Long.MAX_VALUE.
        return Long.MAX_VALUE - left < right ? Long.MAX_VALUE : left + right;
    }

    private static long saturatedMultiply(long left, long right) {
        // Dividing first detects overflow. 100 tiles times 1 MiB gives 104,857,600.
        return left == 0 || right <= Long.MAX_VALUE / left ? left * right : Long.MAX_VALUE;
    }

    private static String cacheFileStem(Path path, String extension) {
        String fileName = path.getFileName().toString();
        return fileName.substring(0, fileName.length() - extension.length());
    }

    private static Path metaPathFor(Path dataPath) {
        String fileName = dataPath.getFileName().toString();
        String metaName = fileName.substring(0, fileName.length() - BIN_EXTENSION.length()) + META_EXTENSION;
        return dataPath.resolveSibling(metaName);
    }

    private static long lastModifiedMillis(Path path) {
        try {
            return Files.getLastModifiedTime(path, LinkOption.NOFOLLOW_LINKS).toMillis();
        } catch (IOException exception) {
            // Reports 0 on error, which makes the file look oldest both when sorting and in the
            // stale-temp test.
            return 0L;
        }
    }

    private static void moveReplacing(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exception) {
            // Falls back to a non-atomic replacing move on file systems that cannot move
            // atomically.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteEntryFiles(Path dataPath, Path metaPath) {
        deleteQuietly(dataPath);
        deleteQuietly(metaPath);
    }

    private static void deleteQuietly(Path path) {
        // Null is allowed because write clears temp paths after moving them.
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException exception) {
            AgoniaAtlasMod.LOGGER.debug("Failed to remove cache file {}", path, exception);
        }
    }

    private static String blankToNull(String value) {
        // Turns the empty strings that write stores for a missing etag or lastModified back into
        // null.
        return value == null || value.isBlank() ? null : value;
    }

    private static String boundedMetadataValue(String value) {
        // Properties rejects null values, so a missing value is stored as an empty string. Longer
        // values are cut to 4096 characters.
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.length() <= MAX_METADATA_VALUE_LENGTH
                ? value
                : value.substring(0, MAX_METADATA_VALUE_LENGTH);
    }

    private static String hash(String value) {
        return hashBytes(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns 64 lowercase hex characters. SHA-256 is required on every Java platform, so the
     * exception branch is not expected to run.
     */
    private static String hashBytes(byte[] value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(value));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("Missing SHA-256", exception);
        }
    }

    public record CachedPayload(byte[] body, String etag, String lastModified, Instant fetchedAt) {
    }
}
