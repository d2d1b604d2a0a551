/*
 * Keeps a map server's JSON endpoints and PNG tiles in memory, fetches them on a shared worker
 * pool, and serves the latest parsed values through plain getters. Every network fetch goes
 * through scheduleFetch or scheduleTransientFetch, keyed by a string whose EndpointState tracks
 * the TTL, the failure backoff, the conditional-request validators and the error and stale flags
 * that status() reports. Tiles take their own path: requestTile places them on a bounded queue,
 * and pumpTileRequests drains it under a six-permit semaphore, trying the disk cache before the
 * network. The constructor calls hydrateCaches, which restores most values from disk and bundled
 * resources so getters have data before the first refresh. After shutdown the scheduling methods
 * return early, and running fetches check the closed flag before applying results.
 */
package eu.callatec.atlas.api;

import eu.callatec.atlas.AgoniaAtlasConfig;
import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.model.CommunityData;
import eu.callatec.atlas.model.CommunityEntry;
import eu.callatec.atlas.model.EconomyData;
import eu.callatec.atlas.model.MapStatus;
import eu.callatec.atlas.model.MarkerLayer;
import eu.callatec.atlas.model.OfficialMarkerInfo;
import eu.callatec.atlas.model.PlayerActivity;
import eu.callatec.atlas.model.PlayerRankInfo;
import eu.callatec.atlas.model.SquaremapPlayerSnapshot;
import eu.callatec.atlas.model.SquaremapRootSettings;
import eu.callatec.atlas.model.SquaremapWorldInfo;
import eu.callatec.atlas.model.SquaremapWorldSettings;
import eu.callatec.atlas.model.TileImage;
import eu.callatec.atlas.parser.CommunityDataParser;
import eu.callatec.atlas.parser.EconomyDataParser;
import eu.callatec.atlas.parser.OfficialMapParser;
import eu.callatec.atlas.parser.SquaremapParser;
import eu.callatec.atlas.util.PngImageValidator;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

public final class AgoniaMapRepository implements MapRepository {
    private static final Duration ROOT_TTL = Duration.ofHours(1);
    private static final Duration WORLD_TTL = Duration.ofHours(1);
    private static final Duration DEFAULT_TILE_TTL = Duration.ofHours(12);
    private static final Duration NEGATIVE_TILE_TTL = Duration.ofMinutes(10);
    private static final Duration OFFICIAL_METADATA_TTL = Duration.ofMinutes(5);
    private static final String PLAYER_ACTIVITIES_KEY = "player-activities";
    /**
     * Hard bounds on the number of per-tile EndpointState entries kept in the LRU map;
     * tileTrackingBudget clamps into this range.
     */
    private static final int MAX_TRACKED_TILE_STATES = 8192;
    private static final int MIN_TRACKED_TILE_STATES = 512;
    /**
     * Upper bound on pending tile requests; because the tracking budget is at least 512, the queue
     * capacity always works out to exactly 512.
     */
    private static final int MAX_QUEUED_TILES = 512;
    /**
     * Caps concurrent tile work: disk loads and network fetches both hold one permit from
     * tileWorkPermits while running.
     */
    private static final int MAX_ACTIVE_TILE_WORK = 6;
    /**
     * Sentinel returned whenever no fetch was scheduled; tryScheduleNetworkTileFetchWithPermit
     * compares against it by identity to tell a started fetch from a skipped one.
     */
    private static final CompletableFuture<Void> NO_FETCH = CompletableFuture.completedFuture(null);

    private final AgoniaAtlasConfig config;
    private final MapApiClient apiClient;
    private final MapCache cache;
    private final ExecutorService executor;
    private final Duration markerTtl;
    private final Duration playerTtl;
    private final Duration communityDataTtl;
    private final Duration economyDataTtl;
    private final Duration tileTtl;

    /**
     * The volatile fields below are replaced as a whole by fetch consumers rather than mutated, so
     * getters return the current reference without locking.
     */
    private volatile SquaremapRootSettings rootSettings;
    private final Map<String, SquaremapWorldSettings> worldSettings = new ConcurrentHashMap<>();
    private final Map<String, List<MarkerLayer>> markerLayers = new ConcurrentHashMap<>();
    private volatile List<SquaremapPlayerSnapshot> players = List.of();
    private volatile Map<UUID, PlayerActivity> playerActivities = Map.of();
    private volatile CommunityData communityData = CommunityData.empty();
    /**
     * Baseline loaded from the bundled resource; every remote or cached community payload is
     * merged on top of it.
     */
    private volatile CommunityData bundledCommunityData = CommunityData.empty();
    private volatile EconomyData economyData = EconomyData.empty();
    private volatile Map<UUID, PlayerRankInfo> playerRanks = Map.of();
    private volatile List<OfficialMarkerInfo> officialMarkers = List.of();
    private volatile Map<String, Integer> categoryMinimumZooms = Map.of();

    /**
     * Holds state for non-tile endpoints only; endpointState routes tile keys to the bounded
     * tileStates map so tile tracking cannot grow this one.
     */
    private final Map<String, EndpointState> states = new ConcurrentHashMap<>();
    private final Map<String, EndpointState> tileStates;
    /**
     * Keys with a fetch currently running, for both endpoints and tiles; adding a key acts as the
     * claim that prevents a second concurrent fetch of the same URL.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    private final Queue<TileRequest> tileQueue;
    /**
     * Mirrors the keys currently in tileQueue so duplicate requests are rejected with a set
     * lookup; enqueue and poll must keep both in step.
     */
    private final Set<String> queuedTiles = ConcurrentHashMap.newKeySet();
    /**
     * Tile keys whose disk read is running, so the same tile is not loaded from disk twice at
     * once.
     */
    private final Set<String> diskLoadsInFlight = ConcurrentHashMap.newKeySet();
    private final Semaphore tileWorkPermits = new Semaphore(MAX_ACTIVE_TILE_WORK);
    private final AtomicBoolean closed = new AtomicBoolean();

    public AgoniaMapRepository(AgoniaAtlasConfig config) {
        this(config, new MapApiClient(), new MapCache(config), newRepositoryExecutor());
    }

    AgoniaMapRepository(
            AgoniaAtlasConfig config,
            MapApiClient apiClient,
            MapCache cache,
            ExecutorService executor
    ) {
        this.config = config;
        this.apiClient = apiClient;
        this.cache = cache;
        this.executor = executor;
        // Math.max(1, ...) keeps a zero or negative configured interval from producing a zero TTL,
        // which would make the endpoint due on every refresh.
        this.markerTtl = Duration.ofSeconds(Math.max(1, config.markersPollSeconds()));
        this.playerTtl = Duration.ofSeconds(Math.max(1, config.playersPollSeconds()));
        this.communityDataTtl = Duration.ofMinutes(Math.max(1, config.communityDataPollMinutes()));
        this.economyDataTtl = Duration.ofMinutes(Math.max(1, config.economyDataPollMinutes()));
        this.tileTtl = DEFAULT_TILE_TTL;
        // Example: a budget of 100 tiles gives 400, raised to 512; 1000 gives 4000; 5000 gives
        // 20000, capped at 8192.
        int tileTrackingBudget = tileTrackingBudget(config.memoryTileBudget());
        // Access-ordered LinkedHashMap (third argument true), so removeEldestEntry evicts the
        // least recently used tile state once the budget is exceeded. An evicted state loses its
        // backoff and tile block, so that tile is treated as new.
        this.tileStates = Collections.synchronizedMap(new LinkedHashMap<String, EndpointState>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, EndpointState> eldest) {
                return size() > tileTrackingBudget;
            }
        });
        // Since tileTrackingBudget never returns less than 512, this minimum is always
        // MAX_QUEUED_TILES.
        this.tileQueue = new ArrayBlockingQueue<>(Math.min(MAX_QUEUED_TILES, tileTrackingBudget));

        // Hydration runs in the constructor, so disk reads and bundled-resource parsing happen
        // before the repository is returned.
        hydrateCaches();
    }

    @Override
    public Optional<SquaremapRootSettings> getRootSettings() {
        return Optional.ofNullable(rootSettings);
    }

    @Override
    public List<SquaremapWorldInfo> getWorlds() {
        // Empty until root settings are loaded from the disk cache or the network; world refreshes
        // iterate this list.
        return rootSettings == null ? List.of() : rootSettings.worlds();
    }

    @Override
    public Optional<SquaremapWorldSettings> getWorldSettings(String worldId) {
        return Optional.ofNullable(worldSettings.get(worldId));
    }

    @Override
    public List<MarkerLayer> getMarkers(String worldId) {
        return markerLayers.getOrDefault(worldId, List.of());
    }

    @Override
    public List<SquaremapPlayerSnapshot> getPlayers() {
        return players;
    }

    @Override
    public Map<UUID, PlayerActivity> getPlayerActivities() {
        return playerActivities;
    }

    @Override
    public CommunityData getCommunityData() {
        return communityData;
    }

    @Override
    public EconomyData getEconomyData() {
        return economyData;
    }

    @Override
    public Map<UUID, PlayerRankInfo> getPlayerRanks() {
        return playerRanks;
    }

    @Override
    public List<OfficialMarkerInfo> getOfficialMarkers() {
        return officialMarkers;
    }

    @Override
    public Map<String, Integer> getCategoryMinimumZooms() {
        return categoryMinimumZooms;
    }

    @Override
    public Optional<TileImage> getTile(String worldId, int zoom, int tileX, int tileY) {
        // Looks only at the in-memory tile cache and never starts a load; callers use requestTile
        // and pumpTileRequests to fill it.
        String key = tileKey(worldId, zoom, tileX, tileY);
        return cache.getTile(key);
    }

    @Override
    public MapStatus status() {
        // Tile keys never reach states because endpointState routes them to tileStates, so this
        // loop reports only named endpoints.
        Map<String, String> errors = new ConcurrentHashMap<>();
        Map<String, Boolean> stale = new ConcurrentHashMap<>();
        Map<String, Boolean> loading = new ConcurrentHashMap<>();
        for (Map.Entry<String, EndpointState> entry : states.entrySet()) {
            // Player activities are an optional endpoint and are left out of the status so their
            // failures never appear to the user.
            if (isTileKey(entry.getKey()) || PLAYER_ACTIVITIES_KEY.equals(entry.getKey())) {
                continue;
            }
            EndpointState state = entry.getValue();
            // An economy error is hidden while economy data with companies is present, such as the
            // bundled snapshot or a cached copy, since the user still has usable data.
            if (state.errorMessage() != null
                    && (!"economy-data".equals(entry.getKey()) || economyData.companies().isEmpty())) {
                errors.put(entry.getKey(), state.errorMessage());
            }
            stale.put(entry.getKey(), state.stale());
            loading.put(entry.getKey(), state.loading());
        }
        return new MapStatus(errors, stale, loading);
    }

    @Override
    public void refreshAll(boolean force) {
        if (closed.get()) {
            return;
        }
        // World refreshes are chained after the root fetch because getWorlds reads rootSettings.
        // If the root is not due, fetchRoot returns the completed NO_FETCH and the loop runs at
        // once on the calling thread with the current world list.
        fetchRoot(force).thenRun(() -> {
            for (SquaremapWorldInfo world : getWorlds()) {
                refreshWorld(world.name(), force);
            }
        });
        // These endpoints do not depend on the root settings and are scheduled in parallel with
        // it.
        refreshPlayers(force);
        refreshCommunityData(force);
        refreshEconomyData(force);
        refreshOfficialMetadata(force);
    }

    @Override
    public void refreshMarkerData(boolean force) {
        if (closed.get()) {
            return;
        }
        // Refreshes only marker layers, still after the root so that newly listed worlds are
        // included.
        fetchRoot(force).thenRun(() -> {
            for (SquaremapWorldInfo world : getWorlds()) {
                fetchMarkers(world.name(), force);
            }
        });
    }

    @Override
    public void refreshWorld(String worldId, boolean force) {
        if (closed.get()) {
            return;
        }
        // Settings and markers have separate keys and states, so one can fail or back off without
        // affecting the other.
        fetchWorldSettings(worldId, force);
        fetchMarkers(worldId, force);
    }

    @Override
    public void refreshPlayers(boolean force) {
        if (closed.get()) {
            return;
        }
        scheduleFetch(
                "players",
                config.baseUrl() + "tiles/players.json",
                playerTtl,
                force,
                payload -> players = List.copyOf(SquaremapParser.parsePlayers(payload))
        );
        // Activities are refreshed on every player refresh and share the player TTL, but keep
        // their own key and backoff.
        refreshPlayerActivities(force);
    }

    private void refreshPlayerActivities(boolean force) {
        // Optional endpoint: it is neither cached nor reported in the status, and a failure
        // simply clears the known activities.
        scheduleTransientFetch(
                PLAYER_ACTIVITIES_KEY,
                config.baseUrl() + "agonia-activity.json",
                playerTtl,
                force,
                payload -> playerActivities = OfficialMapParser.parsePlayerActivities(payload),
                () -> playerActivities = Map.of()
        );
    }

    @Override
    public void refreshCommunityData(boolean force) {
        if (closed.get()) {
            return;
        }
        // With the feature disabled or no URL, no state is ever created, so community data stays
        // at the bundled baseline and never appears in the status.
        if (!config.communityDataEnabled() || config.communityDataUrl() == null || config.communityDataUrl().isBlank()) {
            return;
        }
        scheduleFetch(
                "community-data",
                config.communityDataUrl(),
                communityDataTtl,
                force,
                payload -> communityData = mergeCommunityData(
                        bundledCommunityData,
                        CommunityDataParser.parseValidated(payload)
                )
        );
    }

    @Override
    public void refreshEconomyData(boolean force) {
        if (closed.get()) {
            return;
        }
        // Same gating as community data: no state is created and nothing is fetched when disabled
        // or when the URL is blank.
        if (!config.economyDataEnabled() || config.economyDataUrl() == null || config.economyDataUrl().isBlank()) {
            return;
        }
        scheduleFetch(
                "economy-data",
                config.economyDataUrl(),
                economyDataTtl,
                force,
                payload -> economyData = EconomyDataParser.parseValidated(payload)
        );
    }

    /**
     * Three independent keys that share a five-minute TTL; each keeps its own backoff, validators
     * and status entry. There is no closed check here because scheduleFetch performs one.
     */
    private void refreshOfficialMetadata(boolean force) {
        scheduleFetch(
                "official-player-ranks",
                config.baseUrl() + "agonia-players.json",
                OFFICIAL_METADATA_TTL,
                force,
                payload -> playerRanks = OfficialMapParser.parsePlayerRanks(payload)
        );
        scheduleFetch(
                "official-markers",
                config.baseUrl() + "agonia-markers.json",
                OFFICIAL_METADATA_TTL,
                force,
                payload -> officialMarkers = OfficialMapParser.parseMarkers(payload)
        );
        scheduleFetch(
                "official-category-zoom",
                config.baseUrl() + "agonia-categories.json",
                OFFICIAL_METADATA_TTL,
                force,
                payload -> categoryMinimumZooms = OfficialMapParser.parseCategoryZoom(payload)
        );
    }

    @Override
    public void requestTile(String worldId, int zoom, int tileX, int tileY) {
        if (closed.get()) {
            return;
        }
        String key = tileKey(worldId, zoom, tileX, tileY);
        // create=false means merely asking for a tile does not allocate tracking state; state
        // stays null until a load actually starts.
        EndpointState state = tileState(key, false);
        // A tile already in memory is refreshed only when its state exists and its 12-hour TTL and
        // backoff allow it; a null state means no refresh is queued.
        if (cache.getTile(key).isPresent()) {
            // Tiles already in memory are only re-queued once their tracked state is due for a refresh.
            if (shouldQueueTileRequest(key, state)
                    && state != null
                    && state.shouldAttempt(tileTtl, false)) {
                enqueueTileRequest(key, worldId, zoom, tileX, tileY);
            }
            return;
        }
        // A missing tile is queued unless it is already queued, being read from disk, being
        // fetched, or blocked after a recent failure.
        if (shouldQueueTileRequest(key, state)) {
            enqueueTileRequest(key, worldId, zoom, tileX, tileY);
        }
    }

    @Override
    public void pumpTileRequests(int maxRequests) {
        if (closed.get() || maxRequests <= 0) {
            return;
        }
        int started = 0;
        while (started < maxRequests) {
            // Checking permits before polling leaves requests in the queue when no work slot is
            // free, rather than removing them and dropping them.
            if (tileWorkPermits.availablePermits() == 0) {
                return;
            }
            TileRequest request = tileQueue.poll();
            if (request == null) {
                return;
            }
            // The key leaves queuedTiles as soon as it is polled, so a later requestTile can queue
            // it again. A request that fails to start here is not put back.
            queuedTiles.remove(request.key());
            // A tile already in memory skips the disk and goes straight to a network refresh; a
            // missing tile tries the disk first. The started count includes only work that was
            // actually scheduled.
            if (cache.getTile(request.key()).isPresent()) {
                if (tryScheduleNetworkTileFetch(request)) {
                    started++;
                }
                continue;
            }
            if (tryScheduleDiskTileLoad(request)) {
                started++;
            }
        }
    }

    @Override
    public void shutdown() {
        // compareAndSet makes shutdown run once, even if it is called repeatedly or from several
        // threads.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        tileQueue.clear();
        queuedTiles.clear();
        // Worker threads are interrupted and tasks still queued are dropped; running tasks see
        // closed and skip applying their results.
        executor.shutdownNow();
        apiClient.close();
    }

    private boolean tryScheduleDiskTileLoad(TileRequest request) {
        // The permit taken here belongs to this load until it is either released in the finally
        // block or handed to a network fetch.
        if (closed.get() || !tileWorkPermits.tryAcquire()) {
            return false;
        }
        // Another thread is already reading this tile from disk, so the permit is returned and the
        // request counts as not started.
        if (!diskLoadsInFlight.add(request.key())) {
            tileWorkPermits.release();
            return false;
        }
        try {
            executor.execute(() -> {
            // A valid tile on disk is used directly; otherwise the permit is handed to a network fetch.
            boolean handedToNetwork = false;
            try {
                if (closed.get()) {
                    return;
                }
                // cache.read consults the on-disk copy with its validators and fetch time.
                Optional<MapCache.CachedPayload> disk = cache.read(request.key());
                if (disk.isPresent()) {
                    try {
                        // The disk copy is validated before it enters the memory cache, so a
                        // corrupt file never reaches the getters.
                        validateTilePayload(disk.get().body());
                        cache.putTile(new TileImage(
                                request.worldId(),
                                request.zoom(),
                                request.tileX(),
                                request.tileY(),
                                disk.get().body(),
                                true
                        ));
                        // markCached uses the disk fetch time as lastSuccess, so the 12-hour TTL
                        // counts from the original download rather than from this load.
                        tileState(request.key(), true).markCached(
                                disk.get().etag(),
                                disk.get().lastModified(),
                                disk.get().fetchedAt()
                        );
                        return;
                    } catch (RuntimeException invalidCache) {
                        // An invalid disk copy is deleted and the code falls through to a network
                        // fetch.
                        cache.invalidate(request.key());
                        AgoniaAtlasMod.LOGGER.debug("Discarding invalid cached tile {}", request.key(), invalidCache);
                    }
                }
                // On true, the network fetch now owns the permit and releases it when its future
                // completes, so the finally block must not release it again.
                handedToNetwork = tryScheduleNetworkTileFetchWithPermit(request);
            } finally {
                diskLoadsInFlight.remove(request.key());
                if (!handedToNetwork) {
                    tileWorkPermits.release();
                }
            }
        });
        return true;
        } catch (RejectedExecutionException exception) {
            diskLoadsInFlight.remove(request.key());
            tileWorkPermits.release();
            return false;
        }
    }

    private boolean tryScheduleNetworkTileFetch(TileRequest request) {
        // Used for tiles already in memory: it acquires its own permit and returns it when no
        // fetch starts.
        if (!tileWorkPermits.tryAcquire()) {
            return false;
        }
        boolean scheduled = tryScheduleNetworkTileFetchWithPermit(request);
        if (!scheduled) {
            tileWorkPermits.release();
        }
        return scheduled;
    }

    /**
     * The caller must hold a permit. On true, the permit is released when the fetch completes; on
     * false, it stays with the caller.
     */
    private boolean tryScheduleNetworkTileFetchWithPermit(TileRequest request) {
        if (closed.get()) {
            return false;
        }
        // The state is created here so that the failure callback below can set a tile block on it.
        EndpointState current = tileState(request.key(), true);
        // The tile block, set for NEGATIVE_TILE_TTL (10 minutes) after a failed fetch, is separate
        // from the failure backoff. It holds even when the backoff has expired.
        // A tile missing from memory and disk is due now; the TTL only spaces refreshes of a shown tile.
        Duration ttl = cache.getTile(request.key()).isPresent() ? tileTtl : Duration.ZERO;
        if (current.tileBlocked() || !current.shouldAttempt(ttl, false)) {
            return false;
        }

        // Example: world "overworld", zoom 2, tile (3, -1) gives "tiles/overworld/2/3_-1.png"
        // under the base URL, with the key "tile:overworld:2:3:-1".
        String path = config.baseUrl()
                + "tiles/"
                + request.worldId()
                + "/"
                + request.zoom()
                + "/"
                + request.tileX()
                + "_"
                + request.tileY()
                + ".png";
        AgoniaAtlasMod.LOGGER.debug("Queueing tile fetch {} -> {}", request.key(), path);
        // force is false, so a loading state and the failure backoff still apply inside
        // scheduleFetch.
        CompletableFuture<Void> fetch = scheduleFetch(
                request.key(),
                path,
                ttl,
                false,
                payload -> {
                    // A validation exception here is caught by scheduleFetch as a processing
                    // failure, which triggers the tile block below.
                    validateTilePayload(payload);
                    TileImage image = new TileImage(
                            request.worldId(),
                            request.zoom(),
                            request.tileX(),
                            request.tileY(),
                            payload,
                            false
                    );
                    cache.putTile(image);
                    AgoniaAtlasMod.LOGGER.debug(
                            "Cached tile {} ({} bytes)",
                            request.key(),
                            payload.length
                    );
                },
                () -> current.markTileFailure(NEGATIVE_TILE_TTL)
        );
        // NO_FETCH means scheduleFetch started nothing (closed, not due, already in flight, or
        // rejected), so the caller keeps the permit.
        if (fetch == NO_FETCH) {
            return false;
        }
        // The permit is released on both normal and exceptional completion.
        fetch.whenComplete((ignored, throwable) -> tileWorkPermits.release());
        return true;
    }

    /**
     * The returned future completes after the root payload has been applied, which is what lets
     * refreshAll chain world refreshes on it.
     */
    private CompletableFuture<Void> fetchRoot(boolean force) {
        return scheduleFetch(
                "root",
                config.baseUrl() + "tiles/settings.json",
                ROOT_TTL,
                force,
                payload -> rootSettings = SquaremapParser.parseRootSettings(payload)
        );
    }

    private CompletableFuture<Void> fetchWorldSettings(String worldId, boolean force) {
        return scheduleFetch(
                worldKey(worldId, "settings"),
                config.baseUrl() + "tiles/" + worldId + "/settings.json",
                WORLD_TTL,
                force,
                payload -> worldSettings.put(worldId, SquaremapParser.parseWorldSettings(worldId, payload))
        );
    }

    private CompletableFuture<Void> fetchMarkers(String worldId, boolean force) {
        return scheduleFetch(
                worldKey(worldId, "markers"),
                config.baseUrl() + "tiles/" + worldId + "/markers.json",
                markerTtl,
                force,
                payload -> {
                    // Layers are sorted by ascending zIndex and stored as an immutable copy, so
                    // readers can draw them in list order.
                    List<MarkerLayer> layers = new ArrayList<>(SquaremapParser.parseMarkers(payload));
                    layers.sort(Comparator.comparingInt(MarkerLayer::zIndex));
                    markerLayers.put(worldId, List.copyOf(layers));
                }
        );
    }

    private CompletableFuture<Void> scheduleFetch(
            String key,
            String url,
            Duration ttl,
            boolean force,
            PayloadConsumer consumer
    ) {
        // The default failure callback does nothing.
        return scheduleFetch(key, url, ttl, force, consumer, () -> { });
    }

    /**
     * Used only for player activities: it sends no conditional headers, never reads or writes the
     * disk cache, and always records failures as not stale.
     */
    private CompletableFuture<Void> scheduleTransientFetch(
            String key,
            String url,
            Duration ttl,
            boolean force,
            PayloadConsumer consumer,
            Runnable onFailure
    ) {
        if (closed.get()) {
            return NO_FETCH;
        }
        EndpointState state = endpointState(key, true);
        // Both the TTL and backoff check and the inFlight claim must pass; the claim comes second
        // so that a skipped fetch never holds a key.
        if (!state.shouldAttempt(ttl, force) || !inFlight.add(key)) {
            return NO_FETCH;
        }

        AgoniaAtlasMod.LOGGER.debug("Starting transient map fetch {} -> {}", key, url);
        state.markLoading();
        try {
            return CompletableFuture
                    .runAsync(() -> {
                        try {
                            MapApiClient.FetchResult result = apiClient.fetchBlocking(
                                    url,
                                    null,
                                    null,
                                    MapApiClient.DEFAULT_MAX_RESPONSE_BYTES
                            );
                            // Once closed, results are dropped; the finally block still clears
                            // loading and the inFlight claim.
                            if (closed.get()) {
                                return;
                            }
                            if (result.successful() && result.body() != null) {
                                consumer.accept(result.body());
                                // markSuccess comes after the consumer, so a payload that fails to
                                // parse takes the catch branch and is recorded as a failure.
                                state.markSuccess(result.etag(), result.lastModified(), false);
                            } else {
                                // Intentionally silent at warning level: this endpoint is optional.
                                state.markFailure(result.error(), false);
                                runFailureCallback(onFailure, key);
                                AgoniaAtlasMod.LOGGER.debug("Transient map fetch {} failed: {}", key, result.error());
                            }
                        } catch (RuntimeException processingException) {
                            state.markFailure(processingException.getMessage(), false);
                            runFailureCallback(onFailure, key);
                            AgoniaAtlasMod.LOGGER.debug(
                                    "Failed to process transient map payload for {}",
                                    key,
                                    processingException
                            );
                        } finally {
                            state.finishLoading();
                            inFlight.remove(key);
                        }
                    }, executor);
        } catch (RejectedExecutionException exception) {
            state.finishLoading();
            inFlight.remove(key);
            runFailureCallback(onFailure, key);
            return NO_FETCH;
        }
    }

    private CompletableFuture<Void> scheduleFetch(
            String key,
            String url,
            Duration ttl,
            boolean force,
            PayloadConsumer consumer,
            Runnable onFailure
    ) {
        if (closed.get()) {
            return NO_FETCH;
        }
        EndpointState state = endpointState(key, true);
        // A forced call bypasses the TTL and backoff but not the inFlight claim below.
        if (!state.shouldAttempt(ttl, force)) {
            return NO_FETCH;
        }

        if (!inFlight.add(key)) {
            return NO_FETCH;
        }

        if (!key.startsWith("tile:")) {
            AgoniaAtlasMod.LOGGER.debug("Starting map fetch {} -> {}", key, url);
        }
        state.markLoading();
        // Validators are sent only while a usable payload is held. For tiles that means a memory
        // copy; otherwise a 304 would leave nothing to show.
        boolean conditionalRequest = hasUsablePayload(key, state);
        String etag = conditionalRequest ? state.etag() : null;
        String lastModified = conditionalRequest ? state.lastModified() : null;
        // Tiles use the image response limit; JSON endpoints use the default limit.
        int responseLimit = isTileKey(key) ? MapApiClient.IMAGE_MAX_RESPONSE_BYTES : MapApiClient.DEFAULT_MAX_RESPONSE_BYTES;

        try {
            return CompletableFuture
                    .runAsync(() -> {
                        try {
                            MapApiClient.FetchResult result =
                                    apiClient.fetchBlocking(url, etag, lastModified, responseLimit);
                            if (closed.get()) {
                                return;
                            }
                            // The validators were sent while a payload was held, but it is gone by
                            // the time of the reply (for example, a tile evicted from memory). The
                            // disk copy is tried first, then an unconditional refetch.
                            if (result.notModified() && !hasUsablePayload(key, state)) {
                                Optional<MapCache.CachedPayload> cached = cache.read(key);
                                if (cached.isPresent()) {
                                    try {
                                        consumer.accept(cached.get().body());
                                        state.notePayloadPresent();
                                    } catch (RuntimeException cachedException) {
                                        cache.invalidate(key);
                                        AgoniaAtlasMod.LOGGER.debug(
                                                "Discarding invalid cached payload for {}",
                                                key,
                                                cachedException
                                        );
                                    }
                                }
                                if (!hasUsablePayload(key, state)) {
                                    // The replacement result flows through the branches below as
                                    // if it were the original reply.
                                    result = apiClient.fetchBlocking(url, null, null, responseLimit);
                                }
                            }
                            if (result.notModified()) {
                                if (!hasUsablePayload(key, state)) {
                                    // Even the disk copy and the unconditional refetch produced
                                    // nothing usable, so this counts as a failure with backoff.
                                    state.markFailure("HTTP 304 without a cached payload", false);
                                    runFailureCallback(onFailure, key);
                                    return;
                                }
                                if (!key.startsWith("tile:")) {
                                    AgoniaAtlasMod.LOGGER.debug("Map fetch {} not modified", key);
                                }
                                // A 304 resets backoff and the tile block and restarts the TTL,
                                // exactly like a full success.
                                state.markNotModified(result.etag(), result.lastModified());
                            } else if (result.successful() && result.body() != null) {
                                byte[] payload = result.body();
                                // The consumer parses or validates before the disk write, so a
                                // payload that throws here is never persisted.
                                consumer.accept(payload);
                                // A shutdown during parsing skips the disk write and the state
                                // update.
                                if (closed.get()) {
                                    return;
                                }
                                cache.write(key, payload, result.etag(), result.lastModified());
                                if (!key.startsWith("tile:")) {
                                    AgoniaAtlasMod.LOGGER.debug("Map fetch {} completed ({} bytes)", key, payload.length);
                                }
                                state.markSuccess(result.etag(), result.lastModified(), false);
                            } else {
                                // On failure, an in-memory payload is kept and marked stale;
                                // without one, the disk copy is loaded so the getters still have
                                // data.
                                boolean stalePayload = hasUsablePayload(key, state);
                                if (!stalePayload) {
                                    Optional<MapCache.CachedPayload> cached = cache.read(key);
                                    if (cached.isPresent()) {
                                        try {
                                            consumer.accept(cached.get().body());
                                            state.notePayloadPresent();
                                            stalePayload = true;
                                        } catch (RuntimeException fallbackException) {
                                            cache.invalidate(key);
                                            AgoniaAtlasMod.LOGGER.debug(
                                                    "Discarding invalid cached fallback for {}",
                                                    key,
                                                    fallbackException
                                            );
                                        }
                                    }
                                }
                                // The stale flag tells status() that old data is being shown
                                // alongside the error.
                                state.markFailure(result.error(), stalePayload);
                                if (!key.startsWith("tile:")) {
                                    AgoniaAtlasMod.LOGGER.warn("Map fetch {} failed: {}", key, result.error());
                                } else {
                                    AgoniaAtlasMod.LOGGER.debug("Tile fetch {} failed: {}", key, result.error());
                                }
                                runFailureCallback(onFailure, key);
                            }
                        } catch (RuntimeException processingException) {
                            // Parse and validation exceptions count toward backoff; the stale flag
                            // reflects whether a usable payload still exists.
                            state.markFailure(processingException.getMessage(), hasUsablePayload(key, state));
                            if (isTileKey(key)) {
                                AgoniaAtlasMod.LOGGER.debug("Failed to process tile payload for {}", key, processingException);
                            } else {
                                AgoniaAtlasMod.LOGGER.warn("Failed to process payload for {}", key, processingException);
                            }
                            runFailureCallback(onFailure, key);
                        } finally {
                            // Clearing loading and the inFlight claim lets the next attempt
                            // proceed, subject to the backoff set by markFailure.
                            state.finishLoading();
                            inFlight.remove(key);
                        }
                    }, executor);
        } catch (RejectedExecutionException exception) {
            // A rejected task records no failure and no backoff and skips the failure callback, so
            // the next call can retry at once.
            state.finishLoading();
            inFlight.remove(key);
            return NO_FETCH;
        }
    }

    private void hydrateCaches() {
        // The bundled community data loads first so that the cached remote copy can be merged onto
        // it; the root loads before the loop because getWorlds reads rootSettings.
        hydrateBundledCommunityData();
        hydrateCached("root", cached -> rootSettings = SquaremapParser.parseRootSettings(cached.body()));
        for (SquaremapWorldInfo world : getWorlds()) {
            hydrateCached(worldKey(world.name(), "settings"),
                    cached -> worldSettings.put(world.name(), SquaremapParser.parseWorldSettings(world.name(), cached.body())));
            hydrateCached(worldKey(world.name(), "markers"),
                    cached -> {
                        List<MarkerLayer> layers = new ArrayList<>(SquaremapParser.parseMarkers(cached.body()));
                        layers.sort(Comparator.comparingInt(MarkerLayer::zIndex));
                        markerLayers.put(world.name(), List.copyOf(layers));
                    });
        }
        hydrateCached("players", cached -> players = List.copyOf(SquaremapParser.parsePlayers(cached.body())));
        hydrateCached(
                "community-data",
                cached -> communityData = mergeCommunityData(
                        bundledCommunityData,
                        CommunityDataParser.parseValidated(cached.body())
                )
        );
        hydrateCached("economy-data", cached -> economyData = EconomyDataParser.parseValidated(cached.body()));
        // The bundled economy snapshot is used only when the cached copy is missing, invalid, or
        // has no companies.
        if (economyData.companies().isEmpty()) {
            hydrateBundledEconomyData();
        }
        hydrateCached("official-player-ranks", cached -> playerRanks = OfficialMapParser.parsePlayerRanks(cached.body()));
        hydrateCached("official-markers", cached -> officialMarkers = OfficialMapParser.parseMarkers(cached.body()));
        hydrateCached("official-category-zoom", cached -> categoryMinimumZooms = OfficialMapParser.parseCategoryZoom(cached.body()));
    }

    private void hydrateCached(String key, Consumer<MapCache.CachedPayload> hydrator) {
        // A missing cache entry leaves the value at its default and creates no state.
        cache.read(key).ifPresent(cached -> {
            try {
                hydrator.accept(cached);
                // markCached marks the payload present, enabling conditional requests, and sets
                // lastSuccess to the disk fetch time, so a recent copy delays the first network
                // fetch until its TTL expires.
                endpointState(key, true).markCached(cached.etag(), cached.lastModified(), cached.fetchedAt());
            } catch (RuntimeException exception) {
                // A payload that fails to parse is removed from disk so that it is not retried on
                // every start.
                cache.invalidate(key);
                AgoniaAtlasMod.LOGGER.warn("Ignoring invalid cached map payload {}", key, exception);
            }
        });
    }

    private void hydrateBundledCommunityData() {
        try (InputStream input = AgoniaMapRepository.class.getResourceAsStream("/assets/agonia_atlas/data/community-data.json")) {
            // A missing resource leaves communityData at its empty default without logging.
            if (input != null) {
                bundledCommunityData = CommunityDataParser.parseValidated(input.readAllBytes());
                communityData = bundledCommunityData;
            }
        } catch (IOException | RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to load bundled community data", exception);
        }
    }

    /**
     * Example: bundled [a, b] and remote [b', c] give [a, b', c]; LinkedHashMap keeps b's original
     * position when the remote entry replaces it.
     */
    private static CommunityData mergeCommunityData(CommunityData bundled, CommunityData remote) {
        Map<String, CommunityEntry> entries = new LinkedHashMap<>();
        bundled.entries().forEach(entry -> entries.put(entry.id(), entry));
        remote.entries().forEach(entry -> entries.put(entry.id(), entry));
        // A blank remote timestamp falls back to the bundled one.
        String updatedAt = remote.updatedAt().isBlank() ? bundled.updatedAt() : remote.updatedAt();
        return new CommunityData(1, updatedAt, List.copyOf(entries.values()));
    }

    private void hydrateBundledEconomyData() {
        // Loads the economy snapshot shipped with the mod when no cached economy data is available.
        try (InputStream input = AgoniaMapRepository.class.getResourceAsStream("/assets/agonia_atlas/data/economy-data.json")) {
            if (input != null) {
                economyData = EconomyDataParser.parseValidated(input.readAllBytes());
            }
        } catch (IOException | RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.warn("Failed to load bundled economy snapshot", exception);
        }
    }

    private boolean shouldQueueTileRequest(String key, EndpointState state) {
        // A null state means the tile has never started loading, so only the three in-progress
        // sets are checked.
        return !queuedTiles.contains(key)
                && !diskLoadsInFlight.contains(key)
                && !inFlight.contains(key)
                && (state == null || (!state.loading() && !state.tileBlocked()));
    }

    private void enqueueTileRequest(String key, String worldId, int zoom, int tileX, int tileY) {
        // The key is claimed in queuedTiles before the offer, so concurrent callers cannot queue
        // the same tile twice.
        if (!queuedTiles.add(key)) {
            return;
        }
        TileRequest request = new TileRequest(key, worldId, zoom, tileX, tileY);
        // Example: with 512 requests queued, the oldest is polled off and its claim released, then
        // the new request is offered again.
        if (!tileQueue.offer(request)) {
            // Queue is full: drop the oldest request to make room for the new one.
            TileRequest dropped = tileQueue.poll();
            if (dropped != null) {
                queuedTiles.remove(dropped.key());
            }
            // Another thread may have refilled the slot in between; the claim is then undone so
            // the tile can be requested later.
            if (!tileQueue.offer(request)) {
                queuedTiles.remove(key);
            }
        }
    }

    private EndpointState endpointState(String key, boolean create) {
        // Tile keys are tracked in the bounded LRU map; every other key goes to the unbounded
        // states map.
        if (isTileKey(key)) {
            return tileState(key, create);
        }
        return create
                ? states.computeIfAbsent(key, ignored -> new EndpointState())
                : states.get(key);
    }

    private EndpointState tileState(String key, boolean create) {
        // Collections.synchronizedMap locks on the wrapper itself, so this block uses the same
        // monitor. Because of access ordering, even a get reorders the LRU list, which is why
        // reads must hold the lock too.
        synchronized (tileStates) {
            if (create) {
                return tileStates.computeIfAbsent(key, ignored -> new EndpointState());
            }
            return tileStates.get(key);
        }
    }

    private boolean hasUsablePayload(String key, EndpointState state) {
        // For tiles, the memory cache is the source of truth, because it can evict a tile while
        // the hasPayload flag would stay true.
        return isTileKey(key) ? cache.getTile(key).isPresent() : state.hasPayload();
    }

    private static void validateTilePayload(byte[] payload) {
        PngImageValidator.validate(payload, MapApiClient.IMAGE_MAX_RESPONSE_BYTES, 1024, 1024, 1L << 20);
    }

    private static void runFailureCallback(Runnable callback, String key) {
        try {
            // Callback exceptions are logged and swallowed so they cannot interrupt the worker's
            // failure bookkeeping or its finally block.
            callback.run();
        } catch (RuntimeException exception) {
            AgoniaAtlasMod.LOGGER.debug("Map failure callback failed for {}", key, exception);
        }
    }

    // Scale tile state tracking with the configured tile budget, but keep hard bounds so
    // the tracked states cannot grow without an upper limit.
    private static int tileTrackingBudget(int memoryTileBudget) {
        // Widening to long keeps requested * 4 from overflowing for large configured budgets.
        long requested = Math.max(1L, memoryTileBudget);
        return (int) Math.min(
                MAX_TRACKED_TILE_STATES,
                Math.max(MIN_TRACKED_TILE_STATES, requested * 4L)
        );
    }

    private static ExecutorService newRepositoryExecutor() {
        // Four fixed daemon workers with a 256-slot queue. When the queue is full, AbortPolicy
        // throws RejectedExecutionException, which each scheduler catches and undoes its claims.
        // Daemon threads do not keep the JVM alive.
        return new ThreadPoolExecutor(
                4,
                4,
                0L,
                TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(256),
                runnable -> {
                    Thread thread = new Thread(runnable, "agonia-atlas-map-worker");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    private static String worldKey(String worldId, String kind) {
        // Example: ("overworld", "markers") gives "overworld:markers", the key for both the state
        // and the disk cache.
        return worldId + ":" + kind;
    }

    private static String tileKey(String worldId, int zoom, int tileX, int tileY) {
        return "tile:" + worldId + ":" + zoom + ":" + tileX + ":" + tileY;
    }

    private static boolean isTileKey(String key) {
        // Must match the "tile:" prefix built by tileKey; scheduleFetch also checks this prefix
        // directly to decide on logging.
        return key.startsWith("tile:");
    }

    @FunctionalInterface
    private interface PayloadConsumer {
        void accept(byte[] payload);
    }

    private record TileRequest(String key, String worldId, int zoom, int tileX, int tileY) {
    }

    /**
     * Example: failure counts 1, 2 and 3 give 2, 5 and 15 seconds; 4 or more give 30. markFailure
     * increments before calling, so a count of zero never reaches this method.
     */
    static Duration backoffForFailureCount(int failureCount) {
        long seconds = switch (Math.min(failureCount, 4)) {
            case 1 -> 2;
            case 2 -> 5;
            case 3 -> 15;
            default -> 30;
        };
        return Duration.ofSeconds(seconds);
    }

    /**
     * Fields are individually volatile without a lock across them, so a reader may see one field
     * updated before another; the inFlight claim is what serializes fetches per key.
     */
    private static final class EndpointState {
        private volatile Instant lastAttempt = Instant.EPOCH;
        private volatile Instant lastSuccess = Instant.EPOCH;
        private volatile Instant nextAttempt = Instant.EPOCH;
        private volatile String etag;
        private volatile String lastModified;
        private volatile String errorMessage;
        private volatile boolean stale;
        private volatile boolean loading;
        private volatile boolean hasPayload;
        private volatile int failureCount;
        private volatile Instant tileBlockedUntil = Instant.EPOCH;

        /**
         * Example: with a one-hour TTL and a last success at 10:00, the endpoint is due only after
         * 11:00 and once any backoff has passed. A lastSuccess of EPOCH means it has never
         * succeeded and is due immediately.
         */
        boolean shouldAttempt(Duration ttl, boolean force) {
            Instant now = Instant.now();
            // force skips the loading, TTL and backoff checks; tile blocks are checked separately
            // by callers.
            if (force) {
                return true;
            }
            return !loading
                    && (lastSuccess.equals(Instant.EPOCH) || lastSuccess.plus(ttl).isBefore(now))
                    && !nextAttempt.isAfter(now);
        }

        void markLoading() {
            loading = true;
            lastAttempt = Instant.now();
        }

        void finishLoading() {
            loading = false;
        }

        /**
         * Success clears the error, the backoff and the tile block, and restarts the TTL from now.
         */
        void markSuccess(String etag, String lastModified, boolean stale) {
            this.etag = etag;
            this.lastModified = lastModified;
            this.errorMessage = null;
            this.stale = stale;
            this.hasPayload = true;
            this.failureCount = 0;
            this.lastSuccess = Instant.now();
            this.nextAttempt = Instant.EPOCH;
            this.tileBlockedUntil = Instant.EPOCH;
        }

        void markNotModified(String etag, String lastModified) {
            // Null validators in a 304 reply leave the stored ones in place, so later conditional
            // requests still send them.
            if (etag != null) {
                this.etag = etag;
            }
            if (lastModified != null) {
                this.lastModified = lastModified;
            }
            this.errorMessage = null;
            this.stale = false;
            this.hasPayload = true;
            this.failureCount = 0;
            this.lastSuccess = Instant.now();
            this.nextAttempt = Instant.EPOCH;
            this.tileBlockedUntil = Instant.EPOCH;
        }

        /**
         * lastSuccess is left unchanged, so once the backoff expires the endpoint is still due;
         * each further failure lengthens the wait up to 30 seconds.
         */
        void markFailure(String errorMessage, boolean stale) {
            this.errorMessage = errorMessage == null ? "Unknown error" : errorMessage;
            this.stale = stale;
            this.failureCount++;
            this.nextAttempt = Instant.now().plus(backoffForFailureCount(failureCount));
        }

        /**
         * Always marks the payload stale, because it came from disk rather than a fresh fetch; the
         * failure count and backoff are left unchanged.
         */
        void markCached(String etag, String lastModified, Instant fetchedAt) {
            this.etag = etag;
            this.lastModified = lastModified;
            this.stale = true;
            this.hasPayload = true;
            this.lastSuccess = fetchedAt == null || fetchedAt.equals(Instant.EPOCH) ? Instant.EPOCH : fetchedAt;
            this.tileBlockedUntil = Instant.EPOCH;
        }

        void notePayloadPresent() {
            this.hasPayload = true;
        }

        void markTileFailure(Duration ttl) {
            // Sets a block that tileBlocked reports until it expires, separate from the
            // nextAttempt backoff.
            tileBlockedUntil = Instant.now().plus(ttl);
        }

        boolean tileBlocked() {
            Instant blockedUntil = tileBlockedUntil;
            if (blockedUntil.isAfter(Instant.now())) {
                return true;
            }
            // Reading an expired block also resets it to EPOCH.
            tileBlockedUntil = Instant.EPOCH;
            return false;
        }

        String etag() {
            return etag;
        }

        String lastModified() {
            return lastModified;
        }

        String errorMessage() {
            return errorMessage;
        }

        boolean stale() {
            return stale;
        }

        boolean loading() {
            return loading;
        }

        boolean hasPayload() {
            return hasPayload;
        }
    }
}
