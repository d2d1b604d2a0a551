/*
 * Keeps the whole view state of the atlas map screen and derives from a MapRepository the lists
 * that the screen draws. The state covers the chosen world, camera centre and zoom, category and
 * layer toggles, search text, selection, the followed player, favorites and the economy sidebar.
 * tick() does the recurring work: it resolves a world, spends fixed per-tick budgets on textures,
 * player heads and tiles, asks the repository to refresh, and places the camera once world
 * settings exist. It also keeps a followed player under the camera. Marker lists merge the
 * repository's official layers with two layers built here, one from community entries and one from
 * economy shops that have no matching official marker. Saved view state and atlas settings are
 * loaded in the constructor and written back through saveViewState and updateAtlasSettings.
 */
package eu.callatec.atlas.client.screen;

import eu.callatec.atlas.AgoniaAtlasConfig;
import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.MapRepository;
import eu.callatec.atlas.client.AgoniaAtlasClient;
import eu.callatec.atlas.model.CommunityEntry;
import eu.callatec.atlas.model.EconomyCompany;
import eu.callatec.atlas.model.EconomyOffer;
import eu.callatec.atlas.model.EconomyShop;
import eu.callatec.atlas.model.IconMarker;
import eu.callatec.atlas.model.MapStatus;
import eu.callatec.atlas.model.MarkerLayer;
import eu.callatec.atlas.model.OfficialMarkerInfo;
import eu.callatec.atlas.model.PlayerActivity;
import eu.callatec.atlas.model.PlayerRankInfo;
import eu.callatec.atlas.model.SquaremapMarker;
import eu.callatec.atlas.model.SquaremapPlayerSnapshot;
import eu.callatec.atlas.model.SquaremapWorldInfo;
import eu.callatec.atlas.model.SquaremapWorldSettings;
import eu.callatec.atlas.util.DiscordInviteUrlPolicy;
import eu.callatec.atlas.util.EconomyMarkerDeduplicator;
import eu.callatec.atlas.util.MapCoordinatePolicy;
import eu.callatec.atlas.util.MarkerClassifier;
import eu.callatec.atlas.util.MarkerSearch;

import java.net.URI;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public final class MapScreenController {
    /**
     * Budgets handed out on each tick() call: 8 tile requests go to pumpTileRequests, and 2
     * texture and 2 player-head uploads go to their managers, so this work is spread over many
     * ticks.
     */
    private static final int TILE_REQUESTS_PER_TICK = 8;
    private static final int TEXTURE_UPLOADS_PER_TICK = 2;
    private static final int PLAYER_HEAD_UPLOADS_PER_TICK = 2;

    /**
     * Minimum gap between two real refreshAll calls from manualRefresh. A press inside the window
     * only shows the status text.
     */
    private static final long MANUAL_REFRESH_COOLDOWN_MILLIS = 10_000;

    private static final String USER_MARKER_LAYER_ID = "squaremarker_marker";
    /**
     * isCapitalLayer compares this exactly against the normalized layer id, and also checks
     * substrings in the id and name.
     */
    private static final String CAPITAL_LAYER_ID = "smplus_huvudstader";
    /**
     * Ids of the two synthetic layers built in this class. selectedEconomyShop treats a marker on
     * the economy layer as an exact shop hit, and filterForEconomyItem rewrites only that layer.
     */
    public static final String ATLAS_CUSTOM_MARKER_LAYER_ID = "agonia_atlas_custom_markers";
    public static final String ATLAS_ECONOMY_MARKER_LAYER_ID = "agonia_atlas_economy_shops";
    /**
     * These equal what toSquaremapWorldId returns for the vanilla overworld and nether.
     * focusCapitalCity uses them to switch worlds and to scale coordinates.
     */
    private static final String OVERWORLD_WORLD_ID = "minecraft_overworld";
    private static final String NETHER_WORLD_ID = "minecraft_the_nether";
    /**
     * Accepts two or three numbers separated by spaces and/or commas, each optionally negative and
     * with a decimal part, such as "100 -250" or "100, 64, -250". With three numbers the middle
     * one is skipped, and the first and last become X and Z.
     */
    private static final Pattern COORDINATE_QUERY = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d+)?)[ ,]+(-?\\d+(?:\\.\\d+)?)(?:[ ,]+(-?\\d+(?:\\.\\d+)?))?\\s*$");
    /**
     * The names are lowercase and are matched exactly against MarkerSearch.normalize of a marker
     * label. CURRENT_CAPITAL_NAME also marks the entry that capitalCities sorts first.
     */
    private static final String CURRENT_CAPITAL_NAME = "novem city";
    private static final Set<String> CAPITAL_CITY_NAMES = Set.of(
            CURRENT_CAPITAL_NAME,
            "italas",
            "novence",
            "agony",
            "athenia",
            "verdesa",
            "norenia",
            "veris"
    );

    private final MapRepository repository;
    private final AgoniaAtlasConfig config;
    /**
     * Snapshot loaded once at construction and never replaced. initializeCamera restores from it,
     * and saveViewState falls back to it while the camera is uninitialized.
     */
    private final MapViewStateStore.SavedMapViewState savedState;
    /**
     * Replaced as a whole, and only by updateAtlasSettings, which also persists it.
     */
    private AtlasSettingsStore.Settings atlasSettings;

    /**
     * Null until ensureWorldSelected finds a world the repository knows. While it is null, tick
     * returns early and rawMarkers and currentWorldSettings return empty results.
     */
    private String selectedWorld;
    private double cameraCenterX;
    private double cameraCenterZ;
    /**
     * Integer.MIN_VALUE, which no zoom level can be, means "not yet set"; initializeCamera,
     * centerOnPlayer and focusCapitalCity replace it with the world's default zoom.
     */
    private int zoom = Integer.MIN_VALUE;
    /**
     * False until the camera has been placed for the current world. switchWorld clears it so that
     * the next tick runs initializeCamera again, and the focus methods set it so that tick leaves
     * their position alone.
     */
    private boolean cameraInitialized;
    /**
     * Seeded from config rather than from saved state. Besides its getter, it keeps player polling
     * on in shouldPollPlayers.
     */
    private boolean playersEnabled;
    private boolean citiesEnabled = true;
    private boolean shopsEnabled = true;
    private boolean otherLocationsEnabled = true;
    /**
     * Ids of layers the user has hidden. filteredMarkers drops these layers, and the set is
     * persisted by saveViewState.
     */
    private final Set<String> disabledLayers = new HashSet<>();
    private boolean playerSidebarVisible = true;
    private SidebarTab activeSidebarTab = SidebarTab.PLAYERS;
    /**
     * Never null: setMarkerQuery maps null to the empty string.
     */
    private String markerQuery = "";
    /**
     * While non-null the map is in item-search mode: filteredMarkers ignores the query text and
     * shows only the shops selling this item id.
     */
    private String activeEconomyItemId;
    /**
     * Item id that returnToEconomySellers restores after a seller has been focused. Null means no
     * back step is available.
     */
    private String economyReturnItemId;
    /**
     * Together with economyShopId, this names the shop shown in the economy sidebar. While it is
     * set, the selected marker is kept drawn and visible at any zoom.
     */
    private String economyCompanyId;
    private String economyShopId;
    private EconomySort economySort = EconomySort.NEAREST;
    private SelectedMarker selectedMarker;
    /**
     * tick() copies this player's map position into the camera on each call. The id is cleared,
     * with a status message, once the player is missing from visiblePlayers.
     */
    private UUID followedPlayerUuid;
    private String statusMessage = "";
    /**
     * EPOCH makes statusMessage() return the empty string until the first setStatus call.
     */
    private Instant statusUntil = Instant.EPOCH;
    /**
     * Ensures the initial-view log line is written only once per controller, even after a world
     * switch re-initializes the camera.
     */
    private boolean loggedInitialView;
    /**
     * Starts at 0, so the first manualRefresh is always far past the cooldown.
     */
    private long lastManualRefreshAt;

    /**
     * Kept in insertion order. toggleFavoriteSelected edits the list, saveViewState persists it,
     * and resolveFavoriteEntries decides the display order.
     */
    private final List<MapViewStateStore.SavedFavorite> favorites = new ArrayList<>();

    /**
     * Memo for filteredMarkers, keyed by world, by the identity of the raw source list and by the
     * query text. Code that changes the selection, the item filter or the layer toggles replaces
     * cachedMarkerSource with an empty list, so a non-empty source no longer matches by identity
     * and the filter runs again.
     */
    private String cachedMarkerQuery = "";
    private String cachedMarkerWorld;
    private List<MarkerLayer> cachedMarkerSource = List.of();
    private List<MarkerLayer> cachedFilteredMarkers = List.of();

    /**
     * The sidebar tab goes through parseSidebarTab, which only recognizes FAVORITES and CAPITALS;
     * anything else, ECONOMY included, reopens on PLAYERS. Camera fields are not copied here;
     * initializeCamera restores them once world settings exist.
     */
    public MapScreenController(MapRepository repository) {
        this.repository = repository;
        this.config = AgoniaAtlasMod.config();
        this.savedState = MapViewStateStore.load();
        this.atlasSettings = AtlasSettingsStore.load();
        this.playersEnabled = config.showPlayersByDefault();
        this.selectedWorld = savedState.selectedWorld();
        this.playerSidebarVisible = savedState.sidebarVisible();
        this.activeSidebarTab = parseSidebarTab(savedState.activeSidebarTab());
        this.favorites.addAll(savedState.favorites());
        this.disabledLayers.addAll(savedState.disabledLayers());
    }

    public void tick(LocalPlayer localPlayer) {
        // The world must be resolved first, because every repository call below is keyed by
        // selectedWorld.
        ensureWorldSelected(localPlayer);
        if (selectedWorld == null) {
            return;
        }

        AgoniaAtlasClient.textureManager().tick(Minecraft.getInstance(), TEXTURE_UPLOADS_PER_TICK);
        AgoniaAtlasClient.playerHeadTextureManager().tick(Minecraft.getInstance(), PLAYER_HEAD_UPLOADS_PER_TICK);
        repository.pumpTileRequests(TILE_REQUESTS_PER_TICK);
        // Passes false, whereas switchWorld and other world changes pass true for an immediate
        // refresh.
        repository.refreshWorld(selectedWorld, false);
        // Players are fetched only while something shows them, see shouldPollPlayers.
        if (shouldPollPlayers()) {
            repository.refreshPlayers(false);
        }

        Optional<SquaremapWorldSettings> settingsOptional = repository.getWorldSettings(selectedWorld);
        // Runs once per world: cameraInitialized stays true until switchWorld clears it, so later
        // ticks do not reset a camera the user has moved.
        if (settingsOptional.isPresent() && !cameraInitialized) {
            SquaremapWorldSettings settings = settingsOptional.get();
            initializeCamera(settings, localPlayer);
            cameraInitialized = true;
            if (!loggedInitialView) {
                AgoniaAtlasMod.LOGGER.info("Initialized map view world={} zoom={} spawn=({}, {})", selectedWorld, zoom, settings.spawnX(), settings.spawnZ());
                loggedInitialView = true;
            }
        }

        // Following overrides panning on every tick. The followed player is looked up only among
        // players in the selected world, so a player who changes world or leaves ends the follow.
        if (followedPlayerUuid != null) {
            Optional<SquaremapPlayerSnapshot> tracked = visiblePlayers().stream()
                    .filter(player -> player.uuid().equals(followedPlayerUuid))
                    .findFirst();
            if (tracked.isPresent()) {
                cameraCenterX = tracked.get().x();
                cameraCenterZ = tracked.get().z();
            } else {
                followedPlayerUuid = null;
                setStatus("screen.agonia_atlas.status.follow_ended", 3);
            }
        }
    }

    /**
     * Keeps the current world while it is known or while the world list is still empty. An empty
     * list means the data has not arrived yet, so a saved world is not dropped too early.
     * Otherwise it tries the local player's dimension and then the first listed world. For
     * example, a saved "minecraft_the_end" missing from a loaded list [overworld, nether] is
     * replaced by the player's world, or by overworld when the player's world is not listed.
     */
    private void ensureWorldSelected(LocalPlayer localPlayer) {
        if (selectedWorld != null) {
            List<SquaremapWorldInfo> worlds = repository.getWorlds();
            boolean knownWorld = repository.getWorldSettings(selectedWorld).isPresent()
                    || worlds.stream().anyMatch(world -> world.name().equals(selectedWorld));
            if (knownWorld || worlds.isEmpty()) {
                return;
            }
            selectedWorld = null;
        }

        if (localPlayer != null) {
            String currentWorld = toSquaremapWorldId(localPlayer);
            if (repository.getWorldSettings(currentWorld).isPresent()
                    || repository.getWorlds().stream().anyMatch(world -> world.name().equals(currentWorld))) {
                selectedWorld = currentWorld;
                return;
            }
        }

        List<SquaremapWorldInfo> worlds = repository.getWorlds();
        if (!worlds.isEmpty()) {
            selectedWorld = worlds.getFirst().name();
        }
    }

    /**
     * Saved camera values are reused only for the same world and only when a saved zoom exists.
     * The saved zoom is clamped into [minZoom, maxViewZoom]: a saved 9 with maxViewZoom 6 becomes
     * 6. Otherwise the default zoom is used, centred on the player's map position, or on spawn
     * when the player is not on the map.
     */
    private void initializeCamera(SquaremapWorldSettings settings, LocalPlayer localPlayer) {
        if (selectedWorld != null && selectedWorld.equals(savedState.selectedWorld()) && savedState.zoom() != Integer.MIN_VALUE) {
            this.cameraCenterX = savedState.cameraCenterX();
            this.cameraCenterZ = savedState.cameraCenterZ();
            this.zoom = Math.max(settings.minZoom(), Math.min(settings.maxViewZoom(), savedState.zoom()));
            return;
        }

        this.zoom = settings.defaultZoom();
        if (centerOnLiveMapPlayer(localPlayer)) {
            return;
        }
        centerOnSpawn();
    }

    /**
     * Looks the client up in the repository's player list for the selected world, matching by UUID
     * or by a case-insensitive name. It centres on the position the map reports rather than on the
     * client's own position, and returns false if the player is not listed there.
     */
    private boolean centerOnLiveMapPlayer(LocalPlayer localPlayer) {
        if (localPlayer == null || selectedWorld == null) {
            return false;
        }

        Optional<SquaremapPlayerSnapshot> livePlayer = repository.getPlayers().stream()
                .filter(player -> selectedWorld.equals(player.world()))
                .filter(player -> player.uuid().equals(localPlayer.getUUID())
                        || player.name().equalsIgnoreCase(localPlayer.getGameProfile().name()))
                .findFirst();
        if (livePlayer.isEmpty()) {
            return false;
        }

        this.cameraCenterX = livePlayer.get().x();
        this.cameraCenterZ = livePlayer.get().z();
        return true;
    }

    /**
     * Does nothing for the current world. Otherwise it drops the selection and follow, which
     * belong to the old world, and clears cameraInitialized so that the next tick positions the
     * camera for the new world.
     */
    public void switchWorld(String worldId) {
        if (worldId.equals(this.selectedWorld)) {
            return;
        }

        this.selectedWorld = worldId;
        this.cameraInitialized = false;
        this.selectedMarker = null;
        this.followedPlayerUuid = null;
        repository.refreshWorld(worldId, true);
    }

    /**
     * Leaves the camera unchanged while the selected world's settings have not been loaded.
     */
    public void centerOnSpawn() {
        repository.getWorldSettings(selectedWorld).ifPresent(settings -> {
            this.cameraCenterX = settings.spawnX();
            this.cameraCenterZ = settings.spawnZ();
        });
    }

    /**
     * Uses the client's exact position and marks the camera initialized so tick() keeps it. A zoom
     * not yet set (Integer.MIN_VALUE) becomes the world default, and any other zoom is clamped.
     */
    public void centerOnPlayer(LocalPlayer player) {
        if (player == null) {
            return;
        }

        // Switching world here does not clear cameraInitialized, because it is set to true just
        // below with the client's own coordinates.
        String playerWorld = toSquaremapWorldId(player);
        if (!playerWorld.equals(selectedWorld)) {
            this.selectedWorld = playerWorld;
            this.selectedMarker = null;
            this.followedPlayerUuid = null;
            repository.refreshWorld(playerWorld, true);
        }

        this.cameraCenterX = player.getX();
        this.cameraCenterZ = player.getZ();
        this.cameraInitialized = true;

        currentWorldSettings().ifPresent(settings -> {
            if (this.zoom == Integer.MIN_VALUE) {
                this.zoom = settings.defaultZoom();
            } else {
                this.zoom = Math.max(settings.minZoom(), Math.min(settings.maxViewZoom(), this.zoom));
            }
        });
    }

    public void pan(double deltaXBlocks, double deltaZBlocks) {
        // Each axis goes through MapCoordinatePolicy.addClamped rather than plain addition;
        // jumpToBestSearchResult bounds typed coordinates through the same policy class.
        this.cameraCenterX = MapCoordinatePolicy.addClamped(this.cameraCenterX, deltaXBlocks);
        this.cameraCenterZ = MapCoordinatePolicy.addClamped(this.cameraCenterZ, deltaZBlocks);
    }

    /**
     * The request is clamped into [minZoom, maxViewZoom], so with min 0 and maxViewZoom 5 a
     * request of 7 gives 5 and -2 gives 0. It is ignored while settings are missing, so zoom can
     * stay at Integer.MIN_VALUE.
     */
    public void setZoom(int zoom) {
        Optional<SquaremapWorldSettings> settings = currentWorldSettings();
        if (settings.isEmpty()) {
            return;
        }
        this.zoom = Math.max(settings.get().minZoom(), Math.min(settings.get().maxViewZoom(), zoom));
    }

    public void zoomIn() {
        setZoom(this.zoom + 1);
    }

    /**
     * If zoom is still Integer.MIN_VALUE while settings exist, the subtraction wraps to
     * Integer.MAX_VALUE, and setZoom clamps that to maxViewZoom.
     */
    public void zoomOut() {
        setZoom(this.zoom - 1);
    }

    public void togglePlayers() {
        this.playersEnabled = !this.playersEnabled;
    }

    public void toggleCities() {
        this.citiesEnabled = !this.citiesEnabled;
    }

    public void toggleShops() {
        this.shopsEnabled = !this.shopsEnabled;
    }

    public void toggleOtherLocations() {
        this.otherLocationsEnabled = !this.otherLocationsEnabled;
    }

    /**
     * Typing a new query leaves item-search mode and drops the back step, so filteredMarkers goes
     * back to text filtering.
     */
    public void setMarkerQuery(String markerQuery) {
        this.markerQuery = markerQuery == null ? "" : markerQuery;
        this.activeEconomyItemId = null;
        this.economyReturnItemId = null;
    }

    /**
     * Unlike setMarkerQuery, this clears only the text and leaves any active item search and back
     * step in place.
     */
    public void clearMarkerQueryText() {
        this.markerQuery = "";
    }

    /**
     * Clears the marker cache because includeSelectedEconomyMarker builds its result from the
     * selection.
     */
    public void selectMarker(MarkerLayer layer, SquaremapMarker marker) {
        this.selectedMarker = new SelectedMarker.MarkerSelection(layer, marker);
        this.cachedMarkerSource = List.of();
    }

    public void selectPlayer(SquaremapPlayerSnapshot player) {
        this.selectedMarker = new SelectedMarker.PlayerSelection(player);
    }

    public void centerOnTrackedPlayer(SquaremapPlayerSnapshot player) {
        if (player == null) {
            return;
        }

        this.cameraCenterX = player.x();
        this.cameraCenterZ = player.z();
    }

    /**
     * Switches to the player's world without clearing cameraInitialized or the selection. It then
     * zooms to maxZoom - 1, but not below minZoom, and setZoom clamps the result: with min 0,
     * maxZoom 3 and maxViewZoom 5 the zoom becomes 2.
     */
    public void focusPlayer(SquaremapPlayerSnapshot player) {
        if (player == null) {
            return;
        }

        if (player.world() != null && !player.world().equals(selectedWorld)) {
            this.selectedWorld = player.world();
            repository.refreshWorld(selectedWorld, true);
        }

        centerOnTrackedPlayer(player);
        currentWorldSettings().ifPresent(settings -> setZoom(Math.max(settings.minZoom(), settings.maxZoom() - 1)));
    }

    /**
     * Centres on the middle of the marker's bounds, so bounds from x 100 to 120 and z -40 to 0
     * give the centre (110, -20).
     */
    public void centerOnMarker(SquaremapMarker marker) {
        if (marker == null) {
            return;
        }

        SquaremapMarker.MarkerBounds bounds = marker.bounds();
        this.cameraCenterX = (bounds.minX() + bounds.maxX()) * 0.5;
        this.cameraCenterZ = (bounds.minZ() + bounds.maxZ()) * 0.5;
    }

    public void clearSelection() {
        this.selectedMarker = null;
    }

    /**
     * A press within 10 000 ms of the last real refresh skips refreshAll but shows the same
     * status. For example, presses at t and t + 4 000 ms refresh only once. Only passing presses
     * move the window.
     */
    public void manualRefresh() {
        long now = System.currentTimeMillis();
        if (now - lastManualRefreshAt < MANUAL_REFRESH_COOLDOWN_MILLIS) {
            setStatus("screen.agonia_atlas.status.refresh_requested", 2);
            return;
        }
        lastManualRefreshAt = now;
        repository.refreshAll(true);
        setStatus("screen.agonia_atlas.status.refresh_requested", 2);
    }

    /**
     * Tries three things in order: a coordinate query moves the camera; otherwise any economy
     * match is activated; otherwise the nearest matching player or marker is chosen by squared
     * distance. The origin for that distance is the local player when in the selected world, and
     * the camera centre otherwise.
     */
    public void jumpToBestSearchResult(LocalPlayer localPlayer) {
        Matcher coordinateMatch = COORDINATE_QUERY.matcher(markerQuery == null ? "" : markerQuery);
        if (coordinateMatch.matches()) {
            // With three numbers, group 3 holds Z and group 2 is skipped. With two, Z is group 2.
            // So "100 64 -250" and "100,-250" both centre on X 100, Z -250.
            OptionalDouble parsedX = MapCoordinatePolicy.parseWorldCoordinate(coordinateMatch.group(1));
            OptionalDouble parsedZ = MapCoordinatePolicy.parseWorldCoordinate(
                    coordinateMatch.group(3) == null ? coordinateMatch.group(2) : coordinateMatch.group(3)
            );
            // If either value is rejected by parseWorldCoordinate, the camera stays where it was
            // and only the out-of-bounds status is shown.
            if (parsedX.isEmpty() || parsedZ.isEmpty()) {
                setStatus("screen.agonia_atlas.status.coordinates_out_of_bounds", 3);
                return;
            }

            this.cameraCenterX = parsedX.getAsDouble();
            this.cameraCenterZ = parsedZ.getAsDouble();
            this.selectedMarker = null;
            this.followedPlayerUuid = null;
            setStatus(
                    "screen.agonia_atlas.status.centered_coordinates",
                    2,
                    (int) Math.round(this.cameraCenterX),
                    (int) Math.round(this.cameraCenterZ)
            );
            return;
        }

        String normalized = MarkerSearch.normalize(markerQuery);
        if (normalized.isEmpty() || selectedWorld == null) {
            return;
        }

        // A single economy hit wins over every player or marker, however close they are;
        // economySearchResults needs at least two normalized characters.
        List<EconomySearchResult> economyResults = economySearchResults(1);
        if (!economyResults.isEmpty()) {
            activateEconomySearch(economyResults.getFirst());
            return;
        }

        double originX = cameraCenterX;
        double originZ = cameraCenterZ;
        if (localPlayer != null && selectedWorld.equals(toSquaremapWorldId(localPlayer))) {
            originX = localPlayer.getX();
            originZ = localPlayer.getZ();
        }

        SearchCandidate best = null;
        // Players are taken from every world, not just the selected one, and their distance is
        // measured from the same origin; focusPlayer later switches world when needed.
        for (SquaremapPlayerSnapshot player : repository.getPlayers()) {
            if (!MarkerSearch.normalize(player.name()).contains(normalized)) {
                continue;
            }
            SearchCandidate candidate = SearchCandidate.forPlayer(player, originX, originZ);
            // The comparison is strict, so ties keep the earlier candidate. Because players are
            // scanned first, a player beats a marker at equal distance.
            if (best == null || candidate.distanceSquared() < best.distanceSquared()) {
                best = candidate;
            }
        }

        for (MarkerLayer layer : rawMarkers()) {
            String normalizedLayerName = MarkerSearch.normalize(layer.name());
            for (SquaremapMarker marker : layer.markers()) {
                // A marker also matches when only its layer name contains the query, so a query
                // naming a layer makes all of that layer's markers candidates.
                if (!MarkerSearch.normalize(marker.label()).contains(normalized) && !normalizedLayerName.contains(normalized)) {
                    continue;
                }
                SearchCandidate candidate = SearchCandidate.forMarker(layer, marker, originX, originZ);
                if (best == null || candidate.distanceSquared() < best.distanceSquared()) {
                    best = candidate;
                }
            }
        }

        if (best == null) {
            setStatus("screen.agonia_atlas.status.no_search_result", 2);
            return;
        }

        if (best.player() != null) {
            selectPlayer(best.player());
            focusPlayer(best.player());
            setStatus("screen.agonia_atlas.status.centered_on", 2, best.player().name());
        } else {
            selectMarker(best.layer(), best.marker());
            centerOnMarker(best.marker());
            ensureVisibleSearchZoom(best.marker(), null);
            setStatus("screen.agonia_atlas.status.centered_on", 2, best.marker().label());
        }
    }

    /**
     * For a marker, this copies the minimum corner of its bounds, rounded, rather than its centre;
     * for a player it copies the rounded position, such as "-12 340". Without a selection nothing
     * is copied and no status is shown.
     */
    public void copySelectedCoordinates(Minecraft client) {
        if (selectedMarker instanceof SelectedMarker.MarkerSelection markerSelection) {
            SquaremapMarker.MarkerBounds bounds = markerSelection.marker().bounds();
            client.keyboardHandler.setClipboard("%d %d".formatted((int) Math.round(bounds.minX()), (int) Math.round(bounds.minZ())));
            setStatus("screen.agonia_atlas.status.marker_coords_copied", 2);
        } else if (selectedMarker instanceof SelectedMarker.PlayerSelection playerSelection) {
            client.keyboardHandler.setClipboard("%d %d".formatted((int) Math.round(playerSelection.player().x()), (int) Math.round(playerSelection.player().z())));
            setStatus("screen.agonia_atlas.status.player_coords_copied", 2);
        }
    }

    public Optional<SquaremapWorldSettings> currentWorldSettings() {
        if (selectedWorld == null) {
            return Optional.empty();
        }
        return repository.getWorldSettings(selectedWorld);
    }

    /**
     * Pipeline: raw layers, then a text search or the item-seller filter, then disabled layers
     * removed, then the selected economy marker added back. The result is memoized in the cached*
     * fields until the world, the query text or the identity of the raw list changes.
     */
    public List<MarkerLayer> filteredMarkers() {
        List<MarkerLayer> source = rawMarkers();
        String normalizedQuery = markerQuery == null ? "" : markerQuery;
        if (selectedWorld != null && selectedWorld.equals(cachedMarkerWorld)
                && source == cachedMarkerSource && normalizedQuery.equals(cachedMarkerQuery)) {
            return cachedFilteredMarkers;
        }
        cachedMarkerWorld = selectedWorld;
        cachedMarkerSource = source;
        cachedMarkerQuery = normalizedQuery;
        // In item mode the query text plays no part; only the economy layer is rewritten, and all
        // other layers pass through unfiltered.
        List<MarkerLayer> searched = activeEconomyItemId == null
                ? MarkerSearch.filter(source, normalizedQuery)
                : filterForEconomyItem(source, activeEconomyItemId);
        List<MarkerLayer> visible = searched.stream()
                .filter(layer -> layerEnabled(layer.id()))
                .toList();
        cachedFilteredMarkers = includeSelectedEconomyMarker(visible);
        return cachedFilteredMarkers;
    }

    /**
     * Only acts while the economy sidebar names a company and a marker is selected. If filtering
     * or a disabled layer has removed that marker, a one-marker copy of its layer is appended with
     * hidden set to false, so the shop being described stays on the map.
     */
    private List<MarkerLayer> includeSelectedEconomyMarker(List<MarkerLayer> layers) {
        if (economyCompanyId == null
                || !(selectedMarker instanceof SelectedMarker.MarkerSelection selection)) {
            return layers;
        }

        boolean alreadyVisible = layers.stream().anyMatch(layer ->
                selection.layer().id().equals(layer.id())
                        && layer.markers().stream().anyMatch(marker -> marker.equals(selection.marker())));
        if (alreadyVisible) {
            return layers;
        }

        MarkerLayer selectedLayer = selection.layer();
        List<MarkerLayer> result = new ArrayList<>(layers.size() + 1);
        result.addAll(layers);
        result.add(new MarkerLayer(
                selectedLayer.id(),
                selectedLayer.name(),
                false,
                selectedLayer.controllable(),
                selectedLayer.zIndex(),
                selectedLayer.timestamp(),
                selectedLayer.order(),
                List.of(selection.marker())
        ));
        return List.copyOf(result);
    }

    /**
     * Layers are compared by id and markers with equals(), so a layer object rebuilt between calls
     * still matches the selection.
     */
    public boolean isSelectedMarker(MarkerLayer layer, SquaremapMarker marker) {
        return selectedMarker instanceof SelectedMarker.MarkerSelection selection
                && selection.layer().id().equals(layer.id())
                && selection.marker().equals(marker);
    }

    /**
     * Order is official layers, then the community layer, then the economy layer; synthetic layers
     * are added only when they have markers. When both are empty the repository's own list is
     * returned, so successive calls can yield the same instance and filteredMarkers can reuse its
     * cache.
     */
    public List<MarkerLayer> rawMarkers() {
        if (selectedWorld == null) {
            return List.of();
        }

        List<MarkerLayer> officialMarkers = repository.getMarkers(selectedWorld);
        MarkerLayer customLayer = customMarkerLayer(selectedWorld);
        MarkerLayer economyLayer = economyMarkerLayer(selectedWorld);
        if (customLayer.markers().isEmpty() && economyLayer.markers().isEmpty()) {
            return officialMarkers;
        }

        List<MarkerLayer> combined = new ArrayList<>(officialMarkers.size() + 2);
        combined.addAll(officialMarkers);
        if (!customLayer.markers().isEmpty()) {
            combined.add(customLayer);
        }
        if (!economyLayer.markers().isEmpty()) {
            combined.add(economyLayer);
        }
        return List.copyOf(combined);
    }

    /**
     * Only players in the selected world, sorted by name in case-sensitive String order.
     */
    public List<SquaremapPlayerSnapshot> visiblePlayers() {
        return repository.getPlayers().stream()
                .filter(player -> player.world().equals(selectedWorld))
                .sorted(Comparator.comparing(SquaremapPlayerSnapshot::name))
                .toList();
    }

    public void copyMapCoordinates(Minecraft client, int x, int z) {
        if (client == null) {
            return;
        }
        client.keyboardHandler.setClipboard("%d %d".formatted(x, z));
        setStatus("screen.agonia_atlas.status.map_coords_copied", 2);
    }

    /**
     * Lists the controllable layers, disabled ones included so that they can be switched back on,
     * sorted by order and then by name.
     */
    public List<MarkerLayer> filterLayers() {
        return rawMarkers().stream()
                .filter(MarkerLayer::controllable)
                .sorted(Comparator.comparingInt(MarkerLayer::order).thenComparing(MarkerLayer::name))
                .toList();
    }

    /**
     * A null id counts as disabled.
     */
    public boolean layerEnabled(String layerId) {
        return layerId != null && !disabledLayers.contains(layerId);
    }

    public void toggleLayer(String layerId) {
        if (layerId == null || layerId.isBlank()) return;
        // Set.add returns false when the id is already present, so one call hides a layer and the
        // next call shows it again.
        if (!disabledLayers.add(layerId)) {
            disabledLayers.remove(layerId);
        }
        // Clears the filtered-marker cache.
        cachedMarkerSource = List.of();
    }

    /**
     * The selected marker's layer is always visible while the economy sidebar names a company.
     * Otherwise a layer shows from its category minimum zoom upward, and a layer with no minimum
     * is always shown: with a minimum of 3, zoom 2 hides it and zoom 3 shows it.
     */
    public boolean layerVisibleAtZoom(MarkerLayer layer) {
        if (economyCompanyId != null
                && selectedMarker instanceof SelectedMarker.MarkerSelection selection
                && layer.markers().stream().anyMatch(marker -> marker.equals(selection.marker()))) {
            return true;
        }

        int minimum = repository.getCategoryMinimumZooms().getOrDefault(layer.id(), Integer.MIN_VALUE);
        return zoom >= minimum;
    }

    /**
     * The first key is true for players in other worlds, and false sorts before true, so players
     * in the selected world come first, then the rest grouped by world id and then by name.
     */
    public List<SidebarPlayerEntry> sidebarPlayers() {
        return repository.getPlayers().stream()
                .sorted(Comparator
                        .comparing((SquaremapPlayerSnapshot player) -> !player.world().equals(selectedWorld))
                        .thenComparing(SquaremapPlayerSnapshot::world)
                        .thenComparing(SquaremapPlayerSnapshot::name))
                .map(SidebarPlayerEntry::new)
                .toList();
    }

    /**
     * Always reads overworld markers, whatever world is selected, filtered by the current query
     * text. Icon markers qualify when their layer looks like a capital layer or their label is a
     * listed capital name.
     */
    public List<CapitalCityEntry> capitalCities() {
        return MarkerSearch.filter(repository.getMarkers(OVERWORLD_WORLD_ID), markerQuery).stream()
                .flatMap(layer -> layer.markers().stream()
                        .filter(IconMarker.class::isInstance)
                        .map(IconMarker.class::cast)
                        .filter(marker -> isCapitalLayer(layer) || isCapitalCityName(marker.label()))
                        .map(marker -> new CapitalCityEntry(layer, marker, isCurrentCapital(marker.label()))))
                .sorted(Comparator
                        .comparing(CapitalCityEntry::currentCapital).reversed()
                        .thenComparing(entry -> MarkerSearch.normalize(entry.marker().label())))
                .toList();
    }

    /**
     * The capital markers live in the overworld. In the nether the camera goes to the overworld
     * centre divided by 8 without selecting anything: a centre of (800, -1600) becomes (100,
     * -200). Elsewhere it switches to the overworld, selects and centres on the marker, and may
     * zoom in. Both paths set cameraInitialized so that tick does not move the camera again.
     */
    public void focusCapitalCity(CapitalCityEntry entry) {
        if (entry == null) {
            return;
        }

        if (NETHER_WORLD_ID.equals(selectedWorld)) {
            SquaremapMarker.MarkerBounds bounds = entry.marker().bounds();
            double overworldX = (bounds.minX() + bounds.maxX()) * 0.5;
            double overworldZ = (bounds.minZ() + bounds.maxZ()) * 0.5;
            this.selectedMarker = null;
            this.followedPlayerUuid = null;
            this.cameraCenterX = overworldX / 8.0;
            this.cameraCenterZ = overworldZ / 8.0;
            this.cameraInitialized = true;
            currentWorldSettings().ifPresent(settings -> {
                if (this.zoom == Integer.MIN_VALUE) {
                    this.zoom = settings.defaultZoom();
                } else {
                    this.zoom = Math.max(settings.minZoom(), Math.min(settings.maxViewZoom(), this.zoom));
                }
            });
            return;
        }

        if (!OVERWORLD_WORLD_ID.equals(selectedWorld)) {
            this.selectedWorld = OVERWORLD_WORLD_ID;
            this.selectedMarker = null;
            this.followedPlayerUuid = null;
            repository.refreshWorld(OVERWORLD_WORLD_ID, true);
        }

        selectMarker(entry.layer(), entry.marker());
        centerOnMarker(entry.marker());
        this.cameraInitialized = true;

        currentWorldSettings().ifPresent(settings -> {
            if (this.zoom == Integer.MIN_VALUE) {
                this.zoom = settings.defaultZoom();
            } else {
                this.zoom = Math.max(settings.minZoom(), Math.min(settings.maxViewZoom(), this.zoom));
            }
        });
        ensureVisibleSearchZoom(entry.marker(), null);
    }

    /**
     * Puts a header row before each run of one kind. Because resolveFavoriteEntries sorts by kind,
     * each kind gets a single header: CITY a, CITY b, SHOP c becomes header CITY, a, b, header
     * SHOP, c.
     */
    public List<FavoriteListRow> favoriteRows() {
        List<FavoriteEntryRow> entries = resolveFavoriteEntries();
        List<FavoriteListRow> rows = new ArrayList<>();
        FavoriteKind previousKind = null;
        for (FavoriteEntryRow entry : entries) {
            if (entry.kind() != previousKind) {
                rows.add(new FavoriteHeaderRow(entry.kind()));
                previousKind = entry.kind();
            }
            rows.add(entry);
        }
        return rows;
    }

    public String selectedWorld() {
        return selectedWorld;
    }

    public double cameraCenterX() {
        return cameraCenterX;
    }

    public double cameraCenterZ() {
        return cameraCenterZ;
    }

    public int zoom() {
        return zoom;
    }

    public boolean playersEnabled() {
        return playersEnabled;
    }

    public boolean citiesEnabled() {
        return citiesEnabled;
    }

    public boolean shopsEnabled() {
        return shopsEnabled;
    }

    public boolean otherLocationsEnabled() {
        return otherLocationsEnabled;
    }

    /**
     * The config switch gates both heads and bodies; the user's atlas setting alone cannot turn
     * them on.
     */
    public boolean playerHeadsEnabled() {
        return config.enablePlayerHeads() && atlasSettings.showPlayerHeads();
    }

    public boolean playerBodiesEnabled() {
        return config.enablePlayerHeads() && atlasSettings.showPlayerBodies();
    }

    public boolean playerNamesAlwaysVisible() {
        return atlasSettings.alwaysShowPlayerNames();
    }

    public boolean playerDirectionsEnabled() {
        return atlasSettings.showPlayerDirections();
    }

    public boolean playerActivitiesEnabled() {
        return atlasSettings.showPlayerActivities();
    }

    public boolean showExtraMarkerInformation() {
        return atlasSettings.showExtraMarkerInformation();
    }

    public boolean discordRichPresenceEnabled() {
        return atlasSettings.discordRichPresenceEnabled();
    }

    public boolean discordShowMapLocation() {
        return atlasSettings.discordShowMapLocation();
    }

    public boolean discordShowExactCoordinates() {
        return atlasSettings.discordShowExactCoordinates();
    }

    /**
     * Each toggle below flips a single field and goes through updateAtlasSettings, so every click
     * is sanitized, saved and pushed to rich presence immediately.
     */
    public void toggleExtraMarkerInformation() {
        updateAtlasSettings(atlasSettings.withShowExtraMarkerInformation(!atlasSettings.showExtraMarkerInformation()));
    }

    public void togglePlayerHeads() {
        updateAtlasSettings(atlasSettings.withShowPlayerHeads(!atlasSettings.showPlayerHeads()));
    }

    public void togglePlayerBodies() {
        updateAtlasSettings(atlasSettings.withShowPlayerBodies(!atlasSettings.showPlayerBodies()));
    }

    public void toggleAlwaysShowPlayerNames() {
        updateAtlasSettings(atlasSettings.withAlwaysShowPlayerNames(!atlasSettings.alwaysShowPlayerNames()));
    }

    public void togglePlayerDirections() {
        updateAtlasSettings(atlasSettings.withShowPlayerDirections(!atlasSettings.showPlayerDirections()));
    }

    public void togglePlayerActivities() {
        updateAtlasSettings(atlasSettings.withShowPlayerActivities(!atlasSettings.showPlayerActivities()));
    }

    public void toggleDiscordRichPresence() {
        updateAtlasSettings(atlasSettings.withDiscordRichPresenceEnabled(!atlasSettings.discordRichPresenceEnabled()));
    }

    public void toggleDiscordMapLocation() {
        updateAtlasSettings(atlasSettings.withDiscordShowMapLocation(!atlasSettings.discordShowMapLocation()));
    }

    public void toggleDiscordExactCoordinates() {
        updateAtlasSettings(atlasSettings.withDiscordShowExactCoordinates(!atlasSettings.discordShowExactCoordinates()));
    }

    /**
     * Empty when the uuid is null, when activities are switched off in the settings, or when the
     * repository has no entry for that player.
     */
    public Optional<PlayerActivity> playerActivity(UUID uuid) {
        if (uuid == null || !playerActivitiesEnabled()) return Optional.empty();
        return Optional.ofNullable(repository.getPlayerActivities().get(uuid));
    }

    /**
     * Players without a known rank get PlayerRankInfo.empty() rather than null.
     */
    public PlayerRankInfo playerRank(UUID uuid) {
        return repository.getPlayerRanks().getOrDefault(uuid, PlayerRankInfo.empty());
    }

    /**
     * Pairs the selected map marker with repository official-marker data: the normalized names
     * must be equal and the official point must lie within 4 blocks of the marker centre on each
     * axis, a square rather than a circle. With the centre at (100, 200), (103, 196) matches and
     * (105, 200) does not.
     */
    public Optional<OfficialMarkerInfo> selectedOfficialMarker() {
        if (!(selectedMarker instanceof SelectedMarker.MarkerSelection selection)) {
            return Optional.empty();
        }

        SquaremapMarker.MarkerBounds bounds = selection.marker().bounds();
        double x = (bounds.minX() + bounds.maxX()) * 0.5;
        double z = (bounds.minZ() + bounds.maxZ()) * 0.5;
        String label = MarkerSearch.normalize(selection.marker().label());
        return repository.getOfficialMarkers().stream()
                .filter(marker -> MarkerSearch.normalize(marker.name()).equals(label))
                .filter(marker -> Math.abs(marker.x() - x) <= 4.0 && Math.abs(marker.z() - z) <= 4.0)
                .findFirst();
    }

    /**
     * Signing in needs the local player's name, so with no player it does nothing while signed
     * out.
     */
    public void toggleAuthentication(LocalPlayer player) {
        if (AgoniaAtlasClient.officialMapAuthClient().signedIn()) {
            AgoniaAtlasClient.officialMapAuthClient().logout();
        } else if (player != null) {
            AgoniaAtlasClient.officialMapAuthClient().beginLogin(
                    player.getGameProfile().name(),
                    AgoniaAtlasClient.serverAccess(Minecraft.getInstance())
            );
        }
    }

    /**
     * Sanitizes first, so the stored file and the rich-presence update both see the same corrected
     * settings.
     */
    private void updateAtlasSettings(AtlasSettingsStore.Settings settings) {
        this.atlasSettings = settings.sanitized();
        AtlasSettingsStore.save(this.atlasSettings);
        AgoniaAtlasClient.updateDiscordRichPresenceSettings(this.atlasSettings);
    }

    /**
     * Does nothing unless the selected marker resolves to an official marker flagged rateable;
     * stars is passed on unchanged.
     */
    public void rateSelected(int stars) {
        selectedOfficialMarker()
                .filter(OfficialMarkerInfo::rateable)
                .ifPresent(marker -> AgoniaAtlasClient.officialMapAuthClient().rate(marker.key(), stars));
    }

    public boolean playerSidebarVisible() {
        return playerSidebarVisible;
    }

    public void togglePlayerSidebar() {
        this.playerSidebarVisible = !this.playerSidebarVisible;
    }

    public SidebarTab activeSidebarTab() {
        return activeSidebarTab;
    }

    public void showPlayersSidebarTab() {
        this.activeSidebarTab = SidebarTab.PLAYERS;
    }

    public void showCapitalSidebarTab() {
        this.activeSidebarTab = SidebarTab.CAPITALS;
    }

    public void showFavoritesSidebarTab() {
        this.activeSidebarTab = SidebarTab.FAVORITES;
    }

    /**
     * Moves the sidebar to one shop: item-search mode and its back step are cleared, and the
     * sidebar is forced open on the economy tab.
     */
    public void showEconomySidebar(EconomyShopSelection selection) {
        if (selection == null) {
            return;
        }
        this.economyCompanyId = selection.company().id();
        this.economyShopId = selection.shop().id();
        this.activeEconomyItemId = null;
        this.economyReturnItemId = null;
        this.activeSidebarTab = SidebarTab.ECONOMY;
        this.playerSidebarVisible = true;
    }

    /**
     * Finds the economy shop behind the selected marker in the selected world. A marker on the
     * synthetic economy layer within 1 block (squared distance ≤ 1) is an exact hit. Any other
     * marker needs its label to contain the company or shop name and must lie within 32 blocks
     * (1024 = 32²). Non-exact hits carry a 10 000 penalty, so an exact hit always wins; otherwise
     * the shortest distance wins.
     */
    public Optional<EconomyShopSelection> selectedEconomyShop() {
        if (!(selectedMarker instanceof SelectedMarker.MarkerSelection markerSelection) || selectedWorld == null) {
            return Optional.empty();
        }

        SquaremapMarker.MarkerBounds bounds = markerSelection.marker().bounds();
        double x = (bounds.minX() + bounds.maxX()) * 0.5;
        double z = (bounds.minZ() + bounds.maxZ()) * 0.5;
        String label = MarkerSearch.normalize(markerSelection.marker().label());

        EconomyShopSelection best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (EconomyCompany company : repository.getEconomyData().companies()) {
            for (EconomyShop shop : company.shops()) {
                if (!selectedWorld.equals(shop.world())) {
                    continue;
                }
                double distance = shop.distanceSquared(x, z);
                boolean exactEconomyMarker = ATLAS_ECONOMY_MARKER_LAYER_ID.equals(markerSelection.layer().id())
                        && distance <= 1.0;
                boolean named = label.contains(MarkerSearch.normalize(company.name()))
                        || label.contains(MarkerSearch.normalize(shop.name()));
                if (!exactEconomyMarker && (!named || !(distance <= 1024.0))) {
                    continue;
                }
                double score = distance + (exactEconomyMarker ? 0.0 : 10_000.0);
                if (score < bestScore) {
                    bestScore = score;
                    best = new EconomyShopSelection(company, shop);
                }
            }
        }

        return Optional.ofNullable(best);
    }

    /**
     * Resolved from the current economy data on each call, so it is empty once the company
     * disappears from the data.
     */
    public Optional<EconomyCompany> economySidebarCompany() {
        if (economyCompanyId == null) {
            return Optional.empty();
        }
        return repository.getEconomyData().companies().stream()
                .filter(company -> economyCompanyId.equals(company.id()))
                .findFirst();
    }

    public Optional<EconomyShop> economySidebarShop() {
        return economySidebarCompany().flatMap(company -> company.shops().stream()
                .filter(shop -> shop.id().equals(economyShopId))
                .findFirst());
    }

    /**
     * Takes the first company that offers the item, in data order, as the representative offer for
     * headings.
     */
    public Optional<EconomyOffer> activeEconomyOffer() {
        if (activeEconomyItemId == null) {
            return Optional.empty();
        }
        return repository.getEconomyData().companies().stream()
                .map(company -> company.offer(activeEconomyItemId))
                .filter(Objects::nonNull)
                .findFirst();
    }

    public boolean economyProductSearchActive() {
        return activeEconomyItemId != null;
    }

    public boolean economyBackAvailable() {
        return economyReturnItemId != null;
    }

    /**
     * Undoes focusEconomySeller: it reopens the seller list for the remembered item, clears the
     * shop, and clears the marker cache so that the item filter applies again.
     */
    public void returnToEconomySellers() {
        if (economyReturnItemId == null) {
            return;
        }
        this.activeEconomyItemId = economyReturnItemId;
        this.economyReturnItemId = null;
        this.economyCompanyId = null;
        this.economyShopId = null;
        this.activeSidebarTab = SidebarTab.ECONOMY;
        this.playerSidebarVisible = true;
        this.cachedMarkerSource = List.of();
    }

    /**
     * Builds one entry for each shop of each company offering the item. Distance is measured from
     * the camera centre; shops in other worlds get positive infinity and sort last under NEAREST
     * and PRICE ties. STOCK sorts the highest quantity first, then the lowest price.
     */
    public List<EconomySellerEntry> economySellerEntries() {
        if (activeEconomyItemId == null) {
            return List.of();
        }

        List<EconomySellerEntry> entries = new ArrayList<>();
        for (EconomyCompany company : repository.getEconomyData().companies()) {
            EconomyOffer offer = company.offer(activeEconomyItemId);
            if (offer == null) {
                continue;
            }
            for (EconomyShop shop : company.shops()) {
                double distance = selectedWorld != null && selectedWorld.equals(shop.world())
                        ? shop.distanceSquared(cameraCenterX, cameraCenterZ)
                        : Double.POSITIVE_INFINITY;
                entries.add(new EconomySellerEntry(company, shop, offer, distance));
            }
        }

        Comparator<EconomySellerEntry> comparator = switch (economySort) {
            case NEAREST -> Comparator
                    .comparingDouble(EconomySellerEntry::distanceSquared)
                    .thenComparing(entry -> entry.company().name(), String.CASE_INSENSITIVE_ORDER);
            case PRICE -> Comparator
                    .comparingDouble((EconomySellerEntry entry) -> entry.offer().price())
                    .thenComparingDouble(EconomySellerEntry::distanceSquared);
            case STOCK -> Comparator
                    .comparingInt((EconomySellerEntry entry) -> entry.offer().quantity())
                    .reversed()
                    .thenComparingDouble(entry -> entry.offer().price());
        };
        entries.sort(comparator);
        return List.copyOf(entries);
    }

    public EconomySort economySort() {
        return economySort;
    }

    /**
     * Cycles NEAREST, PRICE, STOCK and back to NEAREST.
     */
    public void cycleEconomySort() {
        this.economySort = switch (economySort) {
            case NEAREST -> EconomySort.PRICE;
            case PRICE -> EconomySort.STOCK;
            case STOCK -> EconomySort.NEAREST;
        };
    }

    /**
     * The query is normalized with underscores as spaces and must keep at least 2 characters.
     * Results are keyed as "company:<id>:null", "shop:<companyId>:<shopId>" and
     * "item:<minecraftId>" in a LinkedHashMap, so the first match for a key wins, an item sold by
     * several companies appears once, and order follows companies, their shops and then their
     * offers. A limit of 0 or less returns nothing.
     */
    public List<EconomySearchResult> economySearchResults(int limit) {
        String query = MarkerSearch.normalize(markerQuery).replace('_', ' ');
        if (query.length() < 2) {
            return List.of();
        }

        Map<String, EconomySearchResult> results = new LinkedHashMap<>();
        for (EconomyCompany company : repository.getEconomyData().companies()) {
            addEconomyResult(results, new EconomySearchResult(
                            EconomySearchType.COMPANY, company.name(), "Företag", company.id(), null, null),
                    query, company.name());
            for (EconomyShop shop : company.shops()) {
                addEconomyResult(results, new EconomySearchResult(
                                EconomySearchType.SHOP, shop.name(), company.name(), company.id(), shop.id(), null),
                        query, shop.name());
            }
            for (EconomyOffer offer : company.offers()) {
                String key = "item:" + offer.minecraftId();
                if (results.containsKey(key) || !matchesEconomyQuery(query,
                        offer.displayName(), offer.englishName(), offer.minecraftId().replace('_', ' '))) {
                    continue;
                }
                // The label is in the game's selected language. The detail shows the other name:
                // the Swedish name when the language is en_us, the English name otherwise.
                String languageCode = Minecraft.getInstance().getLanguageManager().getSelected();
                String label = offer.displayName(languageCode);
                String detail = "en_us".equalsIgnoreCase(languageCode) ? offer.swedishName() : offer.englishName();
                results.put(key, new EconomySearchResult(
                        EconomySearchType.ITEM, label, detail, null, null, offer.minecraftId()));
            }
        }

        return results.values().stream().limit(Math.max(0, limit)).toList();
    }

    /**
     * An item result enters item-search mode and invalidates the marker cache. A company or shop
     * result focuses one shop: the named shop, falling back to the company's first shop if that id
     * is gone, or, for a company, the nearest shop. A company that is missing or has no shops
     * leaves everything unchanged.
     */
    public void activateEconomySearch(EconomySearchResult result) {
        if (result == null) {
            return;
        }

        if (result.type() == EconomySearchType.ITEM) {
            this.activeEconomyItemId = result.minecraftId();
            this.economyReturnItemId = null;
            this.economyCompanyId = null;
            this.economyShopId = null;
            this.activeSidebarTab = SidebarTab.ECONOMY;
            this.playerSidebarVisible = true;
            this.cachedMarkerSource = List.of();
            setStatus("screen.agonia_atlas.economy.sellers_for", 2, result.label());
            return;
        }

        EconomyCompany company = repository.getEconomyData().companies().stream()
                .filter(candidate -> candidate.id().equals(result.companyId()))
                .findFirst()
                .orElse(null);
        if (company == null || company.shops().isEmpty()) {
            return;
        }

        EconomyShop shop = result.shopId() == null
                ? nearestEconomyShop(company.shops())
                : company.shops().stream()
                .filter(candidate -> candidate.id().equals(result.shopId()))
                .findFirst()
                .orElse(company.shops().getFirst());
        this.economyReturnItemId = null;
        focusEconomyShop(company, shop);
    }

    /**
     * Remembers the current item before focusEconomyShop clears it, so economyBackAvailable turns
     * true and returnToEconomySellers can restore the list.
     */
    public void focusEconomySeller(EconomySellerEntry entry) {
        if (entry == null) {
            return;
        }
        this.economyReturnItemId = activeEconomyItemId;
        focusEconomyShop(entry.company(), entry.shop());
    }

    public String markerQuery() {
        return markerQuery;
    }

    public SelectedMarker selectedMarker() {
        return selectedMarker;
    }

    public Optional<CommunityEntry> selectedCommunityEntry() {
        if (!(selectedMarker instanceof SelectedMarker.MarkerSelection markerSelection) || selectedWorld == null) {
            return Optional.empty();
        }
        return findCommunityEntry(selectedWorld, markerSelection.marker());
    }

    /**
     * Empty when no community entry matches or when DiscordInviteUrlPolicy.parse rejects the
     * stored link.
     */
    public Optional<URI> selectedDiscordUrl() {
        return selectedCommunityEntry()
                .map(CommunityEntry::discordUrl)
                .flatMap(DiscordInviteUrlPolicy::parse);
    }

    public UUID followedPlayerUuid() {
        return followedPlayerUuid;
    }

    /**
     * Follows the selected player, or stops if that player is already followed. Without a player
     * selection the result is always null, so a follow in progress ends.
     */
    public void toggleFollowSelectedPlayer() {
        UUID selected = selectedMarker instanceof SelectedMarker.PlayerSelection selection ? selection.player().uuid() : null;
        this.followedPlayerUuid = Objects.equals(selected, followedPlayerUuid) ? null : selected;
    }

    /**
     * Shows the text only until the deadline set by setStatus; after that it returns the empty
     * string without clearing the field.
     */
    public String statusMessage() {
        return statusUntil.isAfter(Instant.now()) ? statusMessage : "";
    }

    public MapStatus status() {
        return repository.status();
    }

    /**
     * A camera that was never initialized for the current world still holds defaults (zoom unset,
     * whatever centre). In that case the previously saved world, position and zoom are written
     * back, so a screen closed before world settings arrived keeps the last real view.
     */
    public void saveViewState() {
        MapViewStateStore.save(new MapViewStateStore.SavedMapViewState(
                cameraInitialized ? selectedWorld : savedState.selectedWorld(),
                cameraInitialized ? cameraCenterX : savedState.cameraCenterX(),
                cameraInitialized ? cameraCenterZ : savedState.cameraCenterZ(),
                cameraInitialized ? zoom : savedState.zoom(),
                playerSidebarVisible,
                activeSidebarTab.name(),
                List.copyOf(favorites),
                Set.copyOf(disabledLayers)
        ));
    }

    public boolean selectedFavorite() {
        if (selectedMarker == null) {
            return false;
        }
        // The key is built like createFavorite's key, so a marker matches by world, layer id,
        // type, normalized label and rounded centre.
        String key = favoriteKeyForSelection(selectedMarker);
        return key != null && favorites.stream().anyMatch(favorite -> key.equals(favorite.key()));
    }

    /**
     * Removes the first favorite with the same key, or appends a new one. The change reaches disk
     * only when saveViewState runs.
     */
    public void toggleFavoriteSelected() {
        if (selectedMarker == null) {
            return;
        }

        String key = favoriteKeyForSelection(selectedMarker);
        if (key == null) {
            return;
        }

        for (int index = 0; index < favorites.size(); index++) {
            if (key.equals(favorites.get(index).key())) {
                favorites.remove(index);
                setStatus("screen.agonia_atlas.status.favorite_removed", 2);
                return;
            }
        }

        favorites.add(createFavorite(selectedMarker));
        setStatus("screen.agonia_atlas.status.favorite_added", 2);
    }

    /**
     * A live marker target switches world if needed, selects the marker and zooms as a search hit
     * does. A stored target means the marker was not found now, so the camera goes to the saved
     * centre and a status says so. An offline player only gets a status message.
     */
    public void focusFavorite(FavoriteEntryRow entry) {
        switch (entry.target()) {
            case FavoriteTarget.PlayerTarget playerTarget -> {
                selectPlayer(playerTarget.player());
                focusPlayer(playerTarget.player());
            }
            case FavoriteTarget.MarkerTarget markerTarget -> {
                if (markerTarget.worldId() != null && !markerTarget.worldId().equals(selectedWorld)) {
                    switchWorld(markerTarget.worldId());
                }
                selectMarker(markerTarget.layer(), markerTarget.marker());
                centerOnMarker(markerTarget.marker());
                this.cameraInitialized = true;
                ensureVisibleSearchZoom(markerTarget.marker(), null);
            }
            case FavoriteTarget.StoredMarkerTarget storedMarkerTarget -> {
                if (storedMarkerTarget.worldId() != null && !storedMarkerTarget.worldId().equals(selectedWorld)) {
                    switchWorld(storedMarkerTarget.worldId());
                }
                this.selectedMarker = null;
                this.cameraCenterX = storedMarkerTarget.x();
                this.cameraCenterZ = storedMarkerTarget.z();
                this.cameraInitialized = true;
                currentWorldSettings().ifPresent(settings -> setZoom(Math.max(settings.minZoom(), settings.maxZoom() - 1)));
                setStatus("screen.agonia_atlas.status.favorite_location_unavailable", 2);
            }
            case FavoriteTarget.OfflinePlayerTarget offlinePlayerTarget ->
                    setStatus("screen.agonia_atlas.status.favorite_player_offline", 2, offlinePlayerTarget.label());
        }
    }

    /**
     * The translation is resolved at call time, so the stored text does not follow later language
     * changes.
     */
    private void setStatus(String translationKey, int seconds, Object... args) {
        this.statusMessage = Component.translatable(translationKey, args).getString();
        this.statusUntil = Instant.now().plusSeconds(seconds);
    }

    private static SidebarTab parseSidebarTab(String value) {
        if (SidebarTab.FAVORITES.name().equals(value)) return SidebarTab.FAVORITES;
        if (SidebarTab.CAPITALS.name().equals(value)) return SidebarTab.CAPITALS;
        return SidebarTab.PLAYERS;
    }

    /**
     * Vanilla dimensions map to fixed ids. Any other dimension uses the path part of its key's
     * identifier, so a dimension "example:mines" becomes "mines".
     */
    private static String toSquaremapWorldId(LocalPlayer localPlayer) {
        ResourceKey<Level> dimension = localPlayer.level().dimension();
        if (dimension == Level.OVERWORLD) return "minecraft_overworld";
        if (dimension == Level.NETHER) return "minecraft_the_nether";
        if (dimension == Level.END) return "minecraft_the_end";
        return dimension.identifier().getPath();
    }

    private static boolean isCapitalCityName(String label) {
        return CAPITAL_CITY_NAMES.contains(MarkerSearch.normalize(label));
    }

    private static boolean isCapitalLayer(MarkerLayer layer) {
        if (layer == null) {
            return false;
        }
        String id = MarkerSearch.normalize(layer.id());
        String name = MarkerSearch.normalize(layer.name());
        // Matches the exact known layer id, or an id or name containing either marker word; each
        // part is normalized first.
        return CAPITAL_LAYER_ID.equals(id) || id.contains("huvudstad") || name.contains("huvudstad") || name.contains("capital");
    }

    private static boolean isCurrentCapital(String label) {
        return CURRENT_CAPITAL_NAME.equals(MarkerSearch.normalize(label));
    }

    /**
     * Community entries in the same world qualify by an equal name identity or by lying within 8
     * blocks (squared distance ≤ 64). Entries without a name match carry a 10 000 penalty, so a
     * name match anywhere beats a nearby unrelated entry. With the marker at (0, 0), an entry
     * named the same at (50, 0) scores 2500 and beats an unnamed-match entry at (3, 4), which
     * scores 10 025.
     */
    private Optional<CommunityEntry> findCommunityEntry(String worldId, SquaremapMarker marker) {
        String markerName = normalizedMarkerIdentity(marker.label());
        SquaremapMarker.MarkerBounds bounds = marker.bounds();
        double markerX = (bounds.minX() + bounds.maxX()) * 0.5;
        double markerZ = (bounds.minZ() + bounds.maxZ()) * 0.5;

        CommunityEntry best = null;
        double bestScore = Double.POSITIVE_INFINITY;
        for (CommunityEntry entry : repository.getCommunityData().entries()) {
            if (!worldId.equals(entry.world())) {
                continue;
            }

            String entryName = normalizedMarkerIdentity(entry.name());
            double dx = markerX - entry.x();
            double dz = markerZ - entry.z();
            double distanceSquared = dx * dx + dz * dz;
            boolean sameName = markerName.equals(entryName);
            boolean closeEnough = distanceSquared <= 8.0 * 8.0;
            if (!sameName && !closeEnough) {
                continue;
            }

            double score = distanceSquared + (sameName ? 0.0 : 10_000.0);
            if (score < bestScore) {
                bestScore = score;
                best = entry;
            }
        }
        return Optional.ofNullable(best);
    }

    /**
     * Strips every run of characters outside a-z and 0-9 from the normalized text, so if normalize
     * yields "old-town 2" the identity is "oldtown2".
     */
    private static String normalizedMarkerIdentity(String value) {
        return MarkerSearch.normalize(value).replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Polls while players are drawn on the map, while a player is selected, or while the open
     * sidebar shows the players or favorites tab, since both list live players.
     */
    private boolean shouldPollPlayers() {
        return playersEnabled
                || selectedMarker instanceof SelectedMarker.PlayerSelection
                || (playerSidebarVisible && (activeSidebarTab == SidebarTab.PLAYERS || activeSidebarTab == SidebarTab.FAVORITES));
    }

    /**
     * Builds a map of online players keyed by UUID once, then resolves each saved favorite against
     * live data. Rows sort by the FavoriteKind declaration order, PLAYER, CITY, SHOP, OTHER, and
     * then by normalized label, which favoriteRows relies on for its headers.
     */
    private List<FavoriteEntryRow> resolveFavoriteEntries() {
        Map<UUID, SquaremapPlayerSnapshot> onlinePlayers = new HashMap<>();
        for (SquaremapPlayerSnapshot player : repository.getPlayers()) {
            onlinePlayers.put(player.uuid(), player);
        }

        List<FavoriteEntryRow> entries = new ArrayList<>();
        for (MapViewStateStore.SavedFavorite favorite : favorites) {
            FavoriteKind kind = FavoriteKind.fromSaved(favorite.kind(), favorite.label(), favorite.type());
            if (kind == FavoriteKind.PLAYER) {
                FavoriteEntryRow playerEntry = resolvePlayerFavorite(favorite, kind, onlinePlayers);
                if (playerEntry != null) {
                    entries.add(playerEntry);
                }
                continue;
            }

            FavoriteEntryRow markerEntry = resolveMarkerFavorite(favorite, kind);
            if (markerEntry != null) {
                entries.add(markerEntry);
            }
        }

        entries.sort(Comparator
                .comparing(FavoriteEntryRow::kind)
                .thenComparing(entry -> MarkerSearch.normalize(entry.label())));
        return entries;
    }

    /**
     * A missing or malformed UUID, or a player absent from the online map, yields an offline
     * target that keeps the saved label and world.
     */
    private FavoriteEntryRow resolvePlayerFavorite(MapViewStateStore.SavedFavorite favorite, FavoriteKind kind, Map<UUID, SquaremapPlayerSnapshot> onlinePlayers) {
        UUID uuid = parseUuid(favorite.uuid());
        SquaremapPlayerSnapshot livePlayer = uuid == null ? null : onlinePlayers.get(uuid);
        FavoriteTarget target = livePlayer != null
                ? new FavoriteTarget.PlayerTarget(livePlayer)
                : new FavoriteTarget.OfflinePlayerTarget(favorite.label(), favorite.worldId());
        boolean selected = selectedMarker instanceof SelectedMarker.PlayerSelection playerSelection
                && uuid != null
                && uuid.equals(playerSelection.player().uuid());
        return new FavoriteEntryRow(
                favorite.key(),
                kind,
                favorite.label(),
                favorite.worldId(),
                livePlayer != null,
                selected,
                uuid,
                null,
                target
        );
    }

    /**
     * A live match gives a marker target, takes the icon from the live marker over the stored one,
     * and counts as selected only when layer, label, type and the full favorite key agree with the
     * current selection. Without a match, the saved centre becomes a stored target.
     */
    private FavoriteEntryRow resolveMarkerFavorite(MapViewStateStore.SavedFavorite favorite, FavoriteKind kind) {
        MarkerMatch match = findFavoriteMarker(favorite);
        FavoriteTarget target;
        boolean online;
        boolean selected;
        String iconId = favorite.iconId();

        if (match != null) {
            target = new FavoriteTarget.MarkerTarget(favorite.worldId(), match.layer(), match.marker());
            online = true;
            selected = selectedMarker instanceof SelectedMarker.MarkerSelection markerSelection
                    && markerSelection.layer().id().equals(match.layer().id())
                    && markerSelection.marker().label().equals(match.marker().label())
                    && markerSelection.marker().type().equals(match.marker().type())
                    && favorite.key().equals(favoriteKeyForSelection(selectedMarker));
            if (match.marker() instanceof IconMarker iconMarker) {
                iconId = iconMarker.icon();
            }
        } else {
            target = new FavoriteTarget.StoredMarkerTarget(favorite.worldId(), favorite.x(), favorite.z());
            online = false;
            selected = false;
        }

        return new FavoriteEntryRow(
                favorite.key(),
                kind,
                favorite.label(),
                favorite.worldId(),
                online,
                selected,
                null,
                iconId,
                target
        );
    }

    /**
     * Searches the favorite's world, including synthetic layers, and applies the stored layer id
     * and type only when they are present. The label must match after normalization, and the live
     * centre must lie within 1 block of the saved centre on each axis.
     */
    private MarkerMatch findFavoriteMarker(MapViewStateStore.SavedFavorite favorite) {
        if (favorite.worldId() == null) {
            return null;
        }

        String normalizedLabel = MarkerSearch.normalize(favorite.label());
        for (MarkerLayer layer : markersForWorld(favorite.worldId())) {
            if (favorite.layerId() != null && !favorite.layerId().equals(layer.id())) {
                continue;
            }

            for (SquaremapMarker marker : layer.markers()) {
                if (favorite.type() != null && !favorite.type().equals(marker.type())) {
                    continue;
                }
                if (!normalizedLabel.equals(MarkerSearch.normalize(marker.label()))) {
                    continue;
                }

                SquaremapMarker.MarkerBounds bounds = marker.bounds();
                double centerX = (bounds.minX() + bounds.maxX()) * 0.5;
                double centerZ = (bounds.minZ() + bounds.maxZ()) * 0.5;
                if (!(Math.abs(centerX - favorite.x()) > 1.0) && !(Math.abs(centerZ - favorite.z()) > 1.0)) {
                    return new MarkerMatch(layer, marker);
                }
            }
        }

        return null;
    }

    /**
     * The marker key has the form "marker:<world>:<layer>:<type>:<label>:<x>:<z>" with the
     * normalized label and a rounded centre, for example centre (100.4, -250.6) gives x 100 and z
     * -251. It must stay identical to favoriteKeyForSelection, or toggling and selection checks
     * stop finding existing favorites. The unrounded centre is stored for the stored-marker
     * fallback.
     */
    private MapViewStateStore.SavedFavorite createFavorite(SelectedMarker selection) {
        return switch (selection) {
            case SelectedMarker.PlayerSelection playerSelection -> {
                SquaremapPlayerSnapshot player = playerSelection.player();
                yield new MapViewStateStore.SavedFavorite(
                        "player:" + player.uuid(),
                        FavoriteKind.PLAYER.name(),
                        player.name(),
                        player.world(),
                        player.uuid().toString(),
                        null,
                        "player",
                        null,
                        player.x(),
                        player.z()
                );
            }
            case SelectedMarker.MarkerSelection markerSelection -> {
                SquaremapMarker marker = markerSelection.marker();
                SquaremapMarker.MarkerBounds bounds = marker.bounds();
                double centerX = (bounds.minX() + bounds.maxX()) * 0.5;
                double centerZ = (bounds.minZ() + bounds.maxZ()) * 0.5;
                FavoriteKind kind = favoriteKindForMarker(marker);
                String iconId = marker instanceof IconMarker iconMarker ? iconMarker.icon() : null;
                yield new MapViewStateStore.SavedFavorite(
                        "marker:%s:%s:%s:%s:%d:%d".formatted(
                                selectedWorld,
                                markerSelection.layer().id(),
                                marker.type(),
                                MarkerSearch.normalize(marker.label()),
                                Math.round(centerX),
                                Math.round(centerZ)
                        ),
                        kind.name(),
                        marker.label(),
                        selectedWorld,
                        null,
                        markerSelection.layer().id(),
                        marker.type(),
                        iconId,
                        centerX,
                        centerZ
                );
            }
        };
    }

    /**
     * Uses selectedWorld, not a world kept with the selection, so the key assumes the marker
     * belongs to the world currently shown.
     */
    private String favoriteKeyForSelection(SelectedMarker selection) {
        return switch (selection) {
            case SelectedMarker.PlayerSelection playerSelection -> "player:" + playerSelection.player().uuid();
            case SelectedMarker.MarkerSelection markerSelection -> {
                SquaremapMarker.MarkerBounds bounds = markerSelection.marker().bounds();
                double centerX = (bounds.minX() + bounds.maxX()) * 0.5;
                double centerZ = (bounds.minZ() + bounds.maxZ()) * 0.5;
                yield "marker:%s:%s:%s:%s:%d:%d".formatted(
                        selectedWorld,
                        markerSelection.layer().id(),
                        markerSelection.marker().type(),
                        MarkerSearch.normalize(markerSelection.marker().label()),
                        Math.round(centerX),
                        Math.round(centerZ)
                );
            }
        };
    }

    /**
     * City-like icon markers are CITY; otherwise labels the classifier calls casino or commercial
     * are SHOP; everything else is OTHER.
     */
    private static FavoriteKind favoriteKindForMarker(SquaremapMarker marker) {
        if (marker instanceof IconMarker iconMarker && isCityLike(iconMarker)) {
            return FavoriteKind.CITY;
        }
        if (MarkerClassifier.isCasinoLabel(marker.label()) || MarkerClassifier.isCommercialLabel(marker.label())) {
            return FavoriteKind.SHOP;
        }
        return FavoriteKind.OTHER;
    }

    /**
     * Applies the same merge as rawMarkers to any world, so favorites in other worlds still
     * resolve against synthetic layers.
     */
    private List<MarkerLayer> markersForWorld(String worldId) {
        if (worldId == null) {
            return List.of();
        }

        List<MarkerLayer> officialMarkers = repository.getMarkers(worldId);
        MarkerLayer customLayer = customMarkerLayer(worldId);
        MarkerLayer economyLayer = economyMarkerLayer(worldId);
        if (customLayer.markers().isEmpty() && economyLayer.markers().isEmpty()) {
            return officialMarkers;
        }

        List<MarkerLayer> combined = new ArrayList<>(officialMarkers.size() + 2);
        combined.addAll(officialMarkers);
        if (!customLayer.markers().isEmpty()) {
            combined.add(customLayer);
        }
        if (!economyLayer.markers().isEmpty()) {
            combined.add(economyLayer);
        }
        return List.copyOf(combined);
    }

    /**
     * Rebuilt on every call from the current economy data. It is controllable, so it appears in
     * filterLayers, and it uses order and z-index 110, against 100 for the community layer.
     */
    private MarkerLayer economyMarkerLayer(String worldId) {
        List<SquaremapMarker> markers = syntheticEconomyShops(worldId, null).stream()
                .map(entry -> economyMarker(entry.getKey(), entry.getValue()))
                .map(SquaremapMarker.class::cast)
                .toList();
        return new MarkerLayer(
                ATLAS_ECONOMY_MARKER_LAYER_ID,
                "Ekonomia-butiker",
                false,
                true,
                110,
                0L,
                110,
                markers
        );
    }

    /**
     * Lists company and shop pairs that need a synthetic marker in the world. Per company, a shop
     * is dropped when the deduplicator calls it the same location as an earlier kept shop, or when
     * an official marker already represents it. A non-null minecraftId keeps only companies
     * offering that item.
     */
    private List<Map.Entry<EconomyCompany, EconomyShop>> syntheticEconomyShops(String worldId, String minecraftId) {
        List<Map.Entry<EconomyCompany, EconomyShop>> shops = new ArrayList<>();
        for (EconomyCompany company : repository.getEconomyData().companies()) {
            if (minecraftId != null && company.offer(minecraftId) == null) {
                continue;
            }
            List<EconomyShop> companyLocations = new ArrayList<>();
            for (EconomyShop shop : company.shops()) {
                if (!worldId.equals(shop.world())) {
                    continue;
                }
                boolean duplicateLocation = companyLocations.stream()
                        .anyMatch(existing -> EconomyMarkerDeduplicator.isSameCompanyLocation(existing, shop));
                if (duplicateLocation) {
                    continue;
                }
                // The location is recorded before the official-marker check, so a shop covered by
                // an official marker still suppresses later duplicates of itself.
                companyLocations.add(shop);
                if (findOfficialMarkerForShop(worldId, company, shop) == null) {
                    shops.add(Map.entry(company, shop));
                }
            }
        }
        return List.copyOf(shops);
    }

    private static IconMarker economyMarker(EconomyCompany company, EconomyShop shop) {
        // The label is "Company · Shop" unless the shop name is blank or normalizes to the company
        // name, in which case it is the company name alone.
        String label = !shop.name().isBlank()
                && !MarkerSearch.normalize(shop.name()).equals(MarkerSearch.normalize(company.name()))
                ? company.name() + " · " + shop.name()
                : company.name();
        return new IconMarker(
                label,
                "",
                "shop",
                new SquaremapMarker.MarkerPoint(shop.x(), shop.z()),
                18.0,
                18.0,
                new SquaremapMarker.MarkerPoint(9.0, 9.0),
                new SquaremapMarker.MarkerPoint(0.0, -16.0)
        );
    }

    /**
     * Returns the first icon marker, in layer order, that EconomyMarkerDeduplicator accepts for
     * this shop, comparing against the marker's bounds centre, or null when none does.
     */
    private MarkerMatch findOfficialMarkerForShop(String worldId, EconomyCompany company, EconomyShop shop) {
        for (MarkerLayer layer : repository.getMarkers(worldId)) {
            for (SquaremapMarker marker : layer.markers()) {
                if (!(marker instanceof IconMarker)) {
                    continue;
                }
                SquaremapMarker.MarkerBounds bounds = marker.bounds();
                double x = (bounds.minX() + bounds.maxX()) * 0.5;
                double z = (bounds.minZ() + bounds.maxZ()) * 0.5;
                if (EconomyMarkerDeduplicator.matchesOfficialMarker(
                        company.name(), shop.name(), shop, marker.label(), x, z)) {
                    return new MarkerMatch(layer, marker);
                }
            }
        }
        return null;
    }

    /**
     * Layers other than the economy layer pass through untouched. The economy layer is rebuilt
     * with only the synthetic markers of shops whose company offers the item, so official shop
     * markers are not narrowed here.
     */
    private List<MarkerLayer> filterForEconomyItem(List<MarkerLayer> source, String minecraftId) {
        Set<String> sellerShopIds = new HashSet<>();
        for (EconomyCompany company : repository.getEconomyData().companies()) {
            if (company.offer(minecraftId) != null) {
                company.shops().forEach(shop -> sellerShopIds.add(shop.id()));
            }
        }

        List<MarkerLayer> result = new ArrayList<>();
        for (MarkerLayer layer : source) {
            if (!ATLAS_ECONOMY_MARKER_LAYER_ID.equals(layer.id())) {
                result.add(layer);
                continue;
            }

            List<SquaremapMarker> sellerMarkers = syntheticEconomyShops(selectedWorld, minecraftId).stream()
                    .filter(entry -> sellerShopIds.contains(entry.getValue().id()))
                    .map(entry -> economyMarker(entry.getKey(), entry.getValue()))
                    .map(SquaremapMarker.class::cast)
                    .toList();
            result.add(new MarkerLayer(
                    layer.id(),
                    layer.name(),
                    layer.hidden(),
                    layer.controllable(),
                    layer.zIndex(),
                    layer.timestamp(),
                    layer.order(),
                    List.copyOf(sellerMarkers)
            ));
        }
        return result;
    }

    /**
     * Prefers the official marker for the shop and falls back to a synthetic marker and layer
     * built on the spot. Either way it selects, centres and zooms, then opens the economy tab.
     * Item mode is cleared first, so the map no longer shows only sellers.
     */
    private void focusEconomyShop(EconomyCompany company, EconomyShop shop) {
        this.activeEconomyItemId = null;
        this.economyCompanyId = company.id();
        this.economyShopId = shop.id();
        // After switchWorld clears cameraInitialized, it is set again below so that tick does not
        // overwrite the new centre.
        if (!shop.world().equals(selectedWorld)) {
            switchWorld(shop.world());
        }

        MarkerMatch official = findOfficialMarkerForShop(shop.world(), company, shop);
        if (official != null) {
            selectMarker(official.layer(), official.marker());
            centerOnMarker(official.marker());
            ensureVisibleSearchZoom(official.marker(), null);
        } else {
            MarkerLayer layer = economyMarkerLayer(shop.world());
            IconMarker marker = economyMarker(company, shop);
            selectMarker(layer, marker);
            centerOnMarker(marker);
            ensureVisibleSearchZoom(marker, null);
        }
        this.cameraInitialized = true;
        this.activeSidebarTab = SidebarTab.ECONOMY;
        this.playerSidebarVisible = true;
    }

    /**
     * false sorts before true, so shops in the selected world come first, nearest to the camera
     * centre. Callers pass a non-empty list, so the orElse fallback never has to handle an empty
     * one.
     */
    private EconomyShop nearestEconomyShop(List<EconomyShop> shops) {
        return shops.stream()
                .min(Comparator
                        .comparing((EconomyShop shop) -> !shop.world().equals(selectedWorld))
                        .thenComparingDouble(shop -> shop.distanceSquared(cameraCenterX, cameraCenterZ)))
                .orElse(shops.getFirst());
    }

    private static void addEconomyResult(Map<String, EconomySearchResult> results,
                                         EconomySearchResult result,
                                         String query,
                                         String... values) {
        if (matchesEconomyQuery(query, values)) {
            // The key joins the lowercased type with the company and shop ids, so a company result
            // has the key "company:<id>:null"; putIfAbsent keeps the first result for a key.
            results.putIfAbsent(result.type().name().toLowerCase() + ":" + result.companyId() + ":" + result.shopId(), result);
        }
    }

    /**
     * True as soon as any value, normalized and with underscores read as spaces, contains the
     * already prepared query.
     */
    private static boolean matchesEconomyQuery(String query, String... values) {
        for (String value : values) {
            if (MarkerSearch.normalize(value).replace('_', ' ').contains(query)) {
                return true;
            }
        }
        return false;
    }

    private MarkerLayer customMarkerLayer(String worldId) {
        // Only community entries flagged showOnMap and located in the requested world become
        // markers.
        List<SquaremapMarker> markers = repository.getCommunityData().entries().stream()
                .filter(CommunityEntry::showOnMap)
                .filter(entry -> worldId.equals(entry.world()))
                .map(MapScreenController::customMarker)
                .map(SquaremapMarker.class::cast)
                .toList();
        return new MarkerLayer(
                ATLAS_CUSTOM_MARKER_LAYER_ID,
                "Agonia Atlas",
                false,
                true,
                100,
                0L,
                100,
                markers
        );
    }

    private static IconMarker customMarker(CommunityEntry entry) {
        return new IconMarker(
                entry.name(),
                entry.description(),
                entry.icon(),
                new SquaremapMarker.MarkerPoint(entry.x(), entry.z()),
                18.0,
                18.0,
                new SquaremapMarker.MarkerPoint(9.0, 9.0),
                new SquaremapMarker.MarkerPoint(0.0, -16.0)
        );
    }

    /**
     * Null, blank or malformed text gives null instead of an exception.
     */
    private static UUID parseUuid(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Never zooms out, because each target is the larger of the current zoom and a floor. Players
     * and city-like icons get maxZoom - 1, other icons get maxZoom, and other marker shapes get
     * maxZoom - 1 bounded below by minZoom; setZoom then clamps to maxViewZoom. With zoom 1, min
     * 0, max 4 and maxView 6, a city gives 3 and a shop icon gives 4, while a current zoom of 5
     * stays 5.
     */
    private void ensureVisibleSearchZoom(SquaremapMarker marker, SquaremapPlayerSnapshot player) {
        Optional<SquaremapWorldSettings> settingsOptional = currentWorldSettings();
        if (settingsOptional.isEmpty()) {
            return;
        }

        SquaremapWorldSettings settings = settingsOptional.get();
        int targetZoom = zoom;
        if (player != null) {
            targetZoom = Math.max(targetZoom, settings.maxZoom() - 1);
        } else if (marker instanceof IconMarker iconMarker) {
            if (isCityLike(iconMarker)) {
                targetZoom = Math.max(targetZoom, Math.max(settings.minZoom(), settings.maxZoom() - 1));
            } else {
                targetZoom = Math.max(targetZoom, settings.maxZoom());
            }
        } else if (marker != null) {
            targetZoom = Math.max(targetZoom, Math.max(settings.minZoom(), settings.maxZoom() - 1));
        }
        setZoom(targetZoom);
    }

    /**
     * An icon counts as a city when it is missing, blank, ends in an underscore, normalizes to one
     * of the two city words, or when the label is a listed capital.
     */
    private static boolean isCityLike(IconMarker marker) {
        return marker.icon() == null
                || marker.icon().isBlank()
                || marker.icon().endsWith("_")
                || "city".equals(MarkerSearch.normalize(marker.icon()))
                || "stad".equals(MarkerSearch.normalize(marker.icon()))
                || isCapitalCityName(marker.label());
    }

    /**
     * Squared distance with no square root; it is only used to compare and order candidates.
     */
    private static double squaredDistance(double x1, double z1, double x2, double z2) {
        double deltaX = x1 - x2;
        double deltaZ = z1 - z2;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /**
     * A selection is either a marker together with the layer it was picked from, or a player
     * snapshot; a null field means nothing is selected.
     */
    public sealed interface SelectedMarker permits SelectedMarker.MarkerSelection, SelectedMarker.PlayerSelection {
        record MarkerSelection(MarkerLayer layer, SquaremapMarker marker) implements SelectedMarker {
        }

        record PlayerSelection(SquaremapPlayerSnapshot player) implements SelectedMarker {
        }
    }

    /**
     * parseSidebarTab restores only CAPITALS and FAVORITES; ECONOMY is entered through the economy
     * methods.
     */
    public enum SidebarTab {
        PLAYERS,
        CAPITALS,
        FAVORITES,
        ECONOMY
    }

    public enum EconomySearchType {
        ITEM,
        COMPANY,
        SHOP
    }

    public enum EconomySort {
        NEAREST,
        PRICE,
        STOCK
    }

    /**
     * Fields are filled by type: ITEM has only minecraftId, COMPANY has companyId, SHOP has
     * companyId and shopId. The others are null.
     */
    public record EconomySearchResult(EconomySearchType type, String label, String detail,
                                      String companyId, String shopId, String minecraftId) {
    }

    public record EconomyShopSelection(EconomyCompany company, EconomyShop shop) {
    }

    /**
     * distanceSquared is measured from the camera centre, and is positive infinity for shops
     * outside the selected world.
     */
    public record EconomySellerEntry(EconomyCompany company, EconomyShop shop,
                                     EconomyOffer offer, double distanceSquared) {
    }

    /**
     * Declaration order sets favorite sorting and header order in the favorites list.
     */
    public enum FavoriteKind {
        PLAYER,
        CITY,
        SHOP,
        OTHER;

        /**
         * A stored kind name wins. An unknown or missing name falls back to PLAYER for the
         * "player" type, then to SHOP or OTHER by label, so the fallback never yields CITY.
         */
        static FavoriteKind fromSaved(String kind, String label, String type) {
            if (kind != null) {
                try {
                    return FavoriteKind.valueOf(kind);
                } catch (IllegalArgumentException ignored) {
                }
            }
            if ("player".equals(type)) {
                return PLAYER;
            }
            return MarkerClassifier.isCasinoLabel(label) || MarkerClassifier.isCommercialLabel(label) ? SHOP : OTHER;
        }
    }

    public record SidebarPlayerEntry(SquaremapPlayerSnapshot player) {
    }

    public record CapitalCityEntry(MarkerLayer layer, IconMarker marker, boolean currentCapital) {
    }

    public sealed interface FavoriteListRow permits FavoriteHeaderRow, FavoriteEntryRow {
    }

    public record FavoriteHeaderRow(FavoriteKind kind) implements FavoriteListRow {
    }

    /**
     * playerUuid is set only for player rows and iconId only for marker rows; online means the
     * target was found in current live data.
     */
    public record FavoriteEntryRow(
            String key,
            FavoriteKind kind,
            String label,
            String worldId,
            boolean online,
            boolean selected,
            UUID playerUuid,
            String iconId,
            FavoriteTarget target
    ) implements FavoriteListRow {
    }

    private record MarkerMatch(MarkerLayer layer, SquaremapMarker marker) {
    }

    /**
     * The four results of resolving a favorite: a live player, an offline player, a live marker,
     * or a marker known only by its stored world and centre.
     */
    public sealed interface FavoriteTarget permits FavoriteTarget.PlayerTarget, FavoriteTarget.OfflinePlayerTarget, FavoriteTarget.MarkerTarget, FavoriteTarget.StoredMarkerTarget {
        record PlayerTarget(SquaremapPlayerSnapshot player) implements FavoriteTarget {
        }

        record OfflinePlayerTarget(String label, String worldId) implements FavoriteTarget {
        }

        record MarkerTarget(String worldId, MarkerLayer layer, SquaremapMarker marker) implements FavoriteTarget {
        }

        record StoredMarkerTarget(String worldId, double x, double z) implements FavoriteTarget {
        }
    }

    /**
     * Exactly one side is filled: layer and marker for a marker hit, or player for a player hit.
     * The distance is squared and measured from the search origin.
     */
    private record SearchCandidate(MarkerLayer layer, SquaremapMarker marker, SquaremapPlayerSnapshot player,
                                   double distanceSquared) {
        static SearchCandidate forMarker(MarkerLayer layer, SquaremapMarker marker, double originX, double originZ) {
            SquaremapMarker.MarkerBounds bounds = marker.bounds();
            // Markers are measured from the centre of their bounds, the same point centerOnMarker
            // moves the camera to.
            double targetX = (bounds.minX() + bounds.maxX()) * 0.5;
            double targetZ = (bounds.minZ() + bounds.maxZ()) * 0.5;
            return new SearchCandidate(layer, marker, null, squaredDistance(originX, originZ, targetX, targetZ));
        }

        static SearchCandidate forPlayer(SquaremapPlayerSnapshot player, double originX, double originZ) {
            return new SearchCandidate(null, null, player, squaredDistance(originX, originZ, player.x(), player.z()));
        }
    }
}
