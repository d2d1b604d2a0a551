/*
 * Draws the map and its controls, and turns input into calls on a MapScreenController that holds
 * the view, the filters and the selection. Each init builds the whole layout from scratch: a
 * toolbar, a filter row, an optional right column with either settings or a tabbed list, and a
 * details panel for the selection. Text, panel rectangles and pictures are recorded into lists
 * that extractRenderState draws over the map. Handled presses and keys call the controller and
 * then rebuild through refresh, and a tick counter also rebuilds every ten ticks. A left click
 * picks from the hit targets the overlay returned on the last frame.
 */
package eu.callatec.atlas.client.screen;

import com.mojang.blaze3d.platform.InputConstants;

import eu.callatec.atlas.api.MapRepository;
import eu.callatec.atlas.client.AgoniaAtlasClient;
import eu.callatec.atlas.client.OfficialMapAuthClient;
import eu.callatec.atlas.client.render.OverlayRenderer;
import eu.callatec.atlas.model.CommunityEntry;
import eu.callatec.atlas.model.EconomyOffer;
import eu.callatec.atlas.model.IconMarker;
import eu.callatec.atlas.model.MapStatus;
import eu.callatec.atlas.model.MarkerLayer;
import eu.callatec.atlas.model.OfficialMarkerInfo;
import eu.callatec.atlas.model.PlayerRankInfo;
import eu.callatec.atlas.model.SquaremapMarker;
import eu.callatec.atlas.model.SquaremapPlayerSnapshot;
import eu.callatec.atlas.model.SquaremapRootSettings;
import eu.callatec.atlas.model.SquaremapWorldInfo;
import eu.callatec.atlas.model.SquaremapWorldSettings;
import eu.callatec.atlas.model.TileImage;
import eu.callatec.atlas.projection.SquaremapProjection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * The map: tiles and overlay in the middle, controls around it. The logic lives in
 * MapScreenController; this screen lays out controls, draws, and turns input into controller calls.
 * Controls and panel text are laid out together in init(), which runs again after every action.
 */
public final class MapScreen extends Screen {
    /**
     * Button height; stacked rows step by ROW + 2, so buttons keep a two pixel gap.
     */
    private static final int ROW = 14;
    /**
     * Height of one text line in the details panel and in column text entries.
     */
    private static final int LINE = 10;
    /**
     * Shared by the settings panel and the sidebar; the map narrows by this much when either is
     * open.
     */
    private static final int COLUMN_WIDTH = 180;
    private static final int DETAILS_WIDTH = 250;
    private static final int STATUS_HEIGHT = 12;
    /**
     * Colours are ARGB; PANEL's alpha byte is below full, so panels let the map behind them show
     * through.
     */
    private static final int BACKGROUND = 0xFF0B1220;
    private static final int PANEL = 0xD80F172A;
    private static final int TEXT = 0xFFF1F5F9;
    private static final int MUTED = 0xFF94A3B8;
    private static final int WARNING = 0xFFFBBF24;
    /**
     * At the game's 20 ticks per second, this rebuilds the layout twice a second.
     */
    private static final int REBUILD_INTERVAL_TICKS = 10;
    /**
     * Caps how many marker icons the icon texture manager uploads in one screen tick.
     */
    private static final int ICON_UPLOADS_PER_TICK = 2;

    private final MapRepository repository;
    private final MapScreenController controller;
    private final OverlayRenderer overlay = new OverlayRenderer();
    private final SquaremapProjection projection = new SquaremapProjection();
    private final List<Box> panels = new ArrayList<>();
    private final List<Line> lines = new ArrayList<>();
    private final List<Picture> pictures = new ArrayList<>();
    /**
     * Clickable areas from the overlay's last frame, in draw order; emptied while the map shows
     * its loading text, so nothing stale can be clicked.
     */
    private List<OverlayRenderer.HitTarget> hits = List.of();
    /**
     * Created on the first init and re-added on later ones, so its text, cursor and responder
     * survive rebuilds.
     */
    private EditBox searchBox;
    /**
     * Set by initDetails and reset at the start of init; overMap excludes it, so clicks and
     * scrolls on the panel don't reach the map.
     */
    private Box detailsBox;
    private boolean settingsOpen;
    private boolean dragging;
    /**
     * How many column entries are skipped at the top; initSidebar clamps it to the entries
     * produced.
     */
    private int sidebarScroll;
    private int ticks;
    /**
     * Map viewport edges in screen pixels, set in init and read by rendering and input; the map
     * itself starts at x 0.
     */
    private int mapTop;
    private int mapRight;
    private int mapBottom;
    // Flow layout state while init() places controls.
    private int cursorX;
    private int cursorY;
    private int rowLeft;
    private int rowRight;
    /**
     * Lowest y a column entry may reach; entries that would pass it are counted but not placed.
     */
    private int listBottom;
    /**
     * Counts every column entry offered, placed or not, so the count can be compared with
     * sidebarScroll.
     */
    private int listIndex;

    public MapScreen(MapRepository repository) {
        super(Component.translatable("screen.agonia_atlas.title"));
        this.repository = repository;
        this.controller = new MapScreenController(repository);
        // Starts a refresh of all repository data as soon as the screen is created, before its
        // first layout.
        repository.refreshAll(false);
    }

    @Override
    protected void init() {
        // Recorded text, panels and pictures are rebuilt on each call, and the details panel stays
        // unset until initDetails runs again.
        panels.clear();
        lines.clear();
        pictures.clear();
        detailsBox = null;
        if (searchBox == null) {
            searchBox = new EditBox(font, 4, 3, 120, ROW, tr("search"));
            searchBox.setMaxLength(64);
            searchBox.setHint(tr("search.hint"));
            // The controller keeps the query: the box starts with it, and each edit goes back
            // through the responder.
            searchBox.setValue(controller.markerQuery());
            searchBox.setResponder(controller::setMarkerQuery);
        }
        addRenderableWidget(searchBox);

        // The toolbar starts right of the search box, which ends at 4 + 120 = 124, and wraps under
        // itself at the screen edge.
        startRow(128, 3, width - 4);
        add(Component.literal("-"), controller::zoomOut);
        add(Component.literal("+"), controller::zoomIn);
        // One button per world; the world already selected gets a disabled button, so it can't be
        // switched to again.
        for (SquaremapWorldInfo world : repository.getWorlds()) {
            add(Component.literal(worldName(world.name())), () -> controller.switchWorld(world.name())).active =
                    !world.name().equals(controller.selectedWorld());
        }
        add(tr("me"), () -> controller.centerOnPlayer(minecraft.player));
        add(tr("spawn"), controller::centerOnSpawn);
        add(tr("refresh"), controller::manualRefresh);
        add(tr("sidebar"), controller::togglePlayerSidebar);
        // Settings open and close in the screen, not in the controller; this only chooses what the
        // right column shows.
        add(tr("settings"), () -> settingsOpen = !settingsOpen);
        // Without a player's details open, this is the only control that ends following.
        if (controller.followedPlayerUuid() != null && !(controller.selectedMarker() instanceof MapScreenController.SelectedMarker.PlayerSelection)) {
            add(tr("unfollow"), controller::toggleFollowSelectedPlayer);
        }

        // The filter row starts ROW + 3 pixels below wherever the toolbar ended, so it follows
        // however many lines the toolbar wrapped into.
        startRow(4, cursorY + ROW + 3, width - 4);
        toggle(text("filter.players"), controller.playersEnabled(), controller::togglePlayers);
        toggle(text("filter.cities"), controller.citiesEnabled(), controller::toggleCities);
        toggle(text("filter.shops"), controller.shopsEnabled(), controller::toggleShops);
        toggle(text("filter.other"), controller.otherLocationsEnabled(), controller::toggleOtherLocations);
        for (MarkerLayer layer : controller.filterLayers()) {
            // Layer names are cut to 100 pixels, so one long name can't fill a row.
            toggle(font.plainSubstrByWidth(layer.name(), 100), controller.layerEnabled(layer.id()),
                    () -> controller.toggleLayer(layer.id()));
        }

        // The map starts below the filter row and ends above the status bar.
        mapTop = cursorY + ROW + 3;
        mapBottom = height - STATUS_HEIGHT;
        // When both are on, settings win over the sidebar; either one leaves COLUMN_WIDTH pixels
        // on the right.
        boolean column = settingsOpen || controller.playerSidebarVisible();
        mapRight = column ? width - COLUMN_WIDTH : width;
        if (column) {
            panels.add(new Box(mapRight, mapTop, width, mapBottom));
            startRow(mapRight + 3, mapTop + 3, width - 3);
            // Entries stop two pixels above the column bottom, and listIndex restarts so the
            // scroll counts entries of this build only.
            listBottom = mapBottom - 2;
            listIndex = 0;
            if (settingsOpen) {
                initSettings();
            } else {
                initSidebar();
            }
        }
        if (controller.selectedMarker() != null) {
            initDetails(controller.selectedMarker());
        }
    }

    private void initSidebar() {
        // Tabs in a two by two grid. The controller opens the economy tab only for a shop (or from
        // a search), so that button needs a selected shop.
        int tabWidth = (rowRight - rowLeft - 2) / 2;
        for (MapScreenController.SidebarTab tab : MapScreenController.SidebarTab.values()) {
            int index = tab.ordinal();
            // The ordinal picks the cell: even ordinals go left, odd ones right, and each pair
            // moves down a row. With the column's 174 usable pixels, each tab is (174 - 2) / 2 =
            // 86 pixels wide.
            button(rowLeft + index % 2 * (tabWidth + 2), cursorY + index / 2 * (ROW + 2), tabWidth,
                    tr("tab." + tab.name().toLowerCase(Locale.ROOT)), () -> {
                // Switching tabs starts the new list from its top.
                sidebarScroll = 0;
                switch (tab) {
                    case PLAYERS -> controller.showPlayersSidebarTab();
                    case CAPITALS -> controller.showCapitalSidebarTab();
                    case FAVORITES -> controller.showFavoritesSidebarTab();
                    // With no shop selected this would pass null, but the active rule below
                    // disables the economy tab in that case.
                    case ECONOMY -> controller.showEconomySidebar(controller.selectedEconomyShop().orElse(null));
                }
            }).active = tab != controller.activeSidebarTab()
                    && (tab != MapScreenController.SidebarTab.ECONOMY || controller.selectedEconomyShop().isPresent());
        }
        // Moves past the two rows of tabs: two buttons of ROW plus their gaps, 34 pixels.
        cursorY += 2 * ROW + 6;
        switch (controller.activeSidebarTab()) {
            case PLAYERS -> {
                for (MapScreenController.SidebarPlayerEntry entry : controller.sidebarPlayers()) {
                    SquaremapPlayerSnapshot player = entry.player();
                    // Players in another world get that world's display name appended.
                    String world = player.world().equals(controller.selectedWorld()) ? "" : " (" + worldName(player.world()) + ")";
                    // One click both selects the player and moves the view to them.
                    listRow(player.name() + world, () -> {
                        controller.selectPlayer(player);
                        controller.focusPlayer(player);
                    });
                }
            }
            case CAPITALS -> {
                for (MapScreenController.CapitalCityEntry entry : controller.capitalCities()) {
                    String label = entry.currentCapital() ? text("capital.current", entry.marker().label()) : entry.marker().label();
                    listRow(label, () -> controller.focusCapitalCity(entry));
                }
            }
            case FAVORITES -> {
                List<MapScreenController.FavoriteListRow> rows = controller.favoriteRows();
                if (rows.isEmpty()) {
                    // The empty hint counts toward listIndex like any other entry, so it scrolls
                    // too.
                    listWrapped(text("favorites.empty"));
                }
                for (MapScreenController.FavoriteListRow row : rows) {
                    // Headers are coloured text only; entries are buttons, prefixed with "> " when
                    // selected and wrapped in an offline text when not online.
                    switch (row) {
                        case MapScreenController.FavoriteHeaderRow header ->
                                listText(text("favorites." + header.kind().name().toLowerCase(Locale.ROOT)), WARNING);
                        case MapScreenController.FavoriteEntryRow entry -> listRow(
                                (entry.selected() ? "> " : "") + (entry.online() ? entry.label() : text("favorites.offline", entry.label())),
                                () -> controller.focusFavorite(entry));
                    }
                }
            }
            case ECONOMY -> initEconomy();
        }
        // Clamps the scroll so at least the last entry stays reachable; with 12 entries the scroll
        // is at most 11.
        sidebarScroll = Math.min(sidebarScroll, Math.max(0, listIndex - 1));
    }

    private void initEconomy() {
        // The game's selected language decides which name each offer shows.
        String language = minecraft.getLanguageManager().getSelected();
        // Three views, checked in order: sellers of one product, then one company's offers, and
        // otherwise search results for the query.
        if (controller.economyProductSearchActive()) {
            listText(text("economy.sellers_for", controller.activeEconomyOffer().map(offer -> offer.displayName(language)).orElse("")), WARNING);
            // This row is a button that shows the current sort and cycles to the next one.
            listRow(text("economy.sort." + controller.economySort().name().toLowerCase(Locale.ROOT)), controller::cycleEconomySort);
            for (MapScreenController.EconomySellerEntry entry : controller.economySellerEntries()) {
                listRow(text("economy.seller", entry.company().name(), entry.shop().name(), price(entry.offer()), entry.offer().quantity()),
                        () -> controller.focusEconomySeller(entry));
            }
            return;
        }
        if (controller.economySidebarCompany().isPresent()) {
            // Back only appears when the company was reached from a product's seller list.
            if (controller.economyBackAvailable()) {
                listRow(text("economy.back"), controller::returnToEconomySellers);
            }
            listText(controller.economySidebarCompany().get().name(), WARNING);
            controller.economySidebarShop().ifPresent(shop -> listText(text("economy.shop", shop.name(), shop.x(), shop.z()), MUTED));
            for (EconomyOffer offer : controller.economySidebarCompany().get().offers()) {
                listText(text("economy.offer", offer.displayName(language), price(offer), offer.quantity()), TEXT);
            }
            return;
        }
        // At most 40 results are asked for.
        List<MapScreenController.EconomySearchResult> results = controller.economySearchResults(40);
        if (results.isEmpty()) {
            listWrapped(text("economy.hint"));
        }
        for (MapScreenController.EconomySearchResult result : results) {
            listRow(result.label() + " - " + result.detail(), () -> controller.activateEconomySearch(result));
        }
    }

    private void initSettings() {
        // Each setting is a full-width button showing its on or off state; pressing it flips the
        // setting and rebuilds.
        toggleRow(text("setting.heads"), controller.playerHeadsEnabled(), controller::togglePlayerHeads);
        toggleRow(text("setting.bodies"), controller.playerBodiesEnabled(), controller::togglePlayerBodies);
        toggleRow(text("setting.names"), controller.playerNamesAlwaysVisible(), controller::toggleAlwaysShowPlayerNames);
        toggleRow(text("setting.directions"), controller.playerDirectionsEnabled(), controller::togglePlayerDirections);
        toggleRow(text("setting.activities"), controller.playerActivitiesEnabled(), controller::togglePlayerActivities);
        toggleRow(text("setting.extra_info"), controller.showExtraMarkerInformation(), controller::toggleExtraMarkerInformation);
        toggleRow(text("setting.rich_presence"), controller.discordRichPresenceEnabled(), controller::toggleDiscordRichPresence);
        toggleRow(text("setting.map_location"), controller.discordShowMapLocation(), controller::toggleDiscordMapLocation);
        toggleRow(text("setting.exact_coordinates"), controller.discordShowExactCoordinates(), controller::toggleDiscordExactCoordinates);
        // Shows the Rich Presence client's status as of this build; later changes appear at the
        // next rebuild.
        listWrapped(text("presence", text("presence." + AgoniaAtlasClient.discordRichPresence().status().name().toLowerCase(Locale.ROOT))));

        OfficialMapAuthClient auth = AgoniaAtlasClient.officialMapAuthClient();
        OfficialMapAuthClient.Snapshot account = auth.snapshot();
        // Leaves a gap between the settings and the account section.
        cursorY += 4;
        if (auth.signedIn() && minecraft.player != null) {
            // The account signs in under the local player's name, so its picture is that player's.
            UUID accountId = minecraft.player.getUUID();
            pictures.add(new Picture(rowLeft, cursorY + 1, 16, 16,
                    () -> AgoniaAtlasClient.playerHeadTextureManager().getProfileHeadTexture(minecraft, accountId)));
            lines.add(new Line(rowLeft + 20, cursorY + 5, text("account.signed_in", account.username()), TEXT));
            cursorY += 20;
        }
        // One button signs in or out depending on the current state, and the snapshot's message is
        // wrapped below it.
        listRow(text(auth.signedIn() ? "account.logout" : "account.login"), () -> controller.toggleAuthentication(minecraft.player));
        listWrapped(account.message());
    }

    private void initDetails(MapScreenController.SelectedMarker selection) {
        // Lines collected here are wrapped and cut to fit, and the actions become one row of
        // buttons under them. Copy and star come first and close comes last for every kind of
        // selection.
        List<String> text = new ArrayList<>();
        List<Map.Entry<Component, Runnable>> actions = new ArrayList<>();
        SquaremapPlayerSnapshot shownPlayer = null;
        boolean rateable = false;
        actions.add(Map.entry(tr("copy"), () -> controller.copySelectedCoordinates(minecraft)));
        actions.add(Map.entry(tr(controller.selectedFavorite() ? "unstar" : "star"), controller::toggleFavoriteSelected));
        switch (selection) {
            case MapScreenController.SelectedMarker.PlayerSelection playerSelection -> {
                // The selection keeps the snapshot from the click; the live one has the current position.
                SquaremapPlayerSnapshot player = repository.getPlayers().stream()
                        .filter(candidate -> candidate.uuid().equals(playerSelection.player().uuid()))
                        .findFirst().orElse(playerSelection.player());
                // The body picture only shows with bodies enabled; leaving it null also keeps the
                // text at full width.
                shownPlayer = controller.playerBodiesEnabled() ? player : null;
                text.add(player.name());
                // Coordinates and health are rounded to whole numbers for display.
                text.add(text("details.position", worldName(player.world()), Math.round(player.x()), Math.round(player.y()), Math.round(player.z())));
                text.add(text("details.health", Math.round(player.health()), player.armor()));
                PlayerRankInfo rank = controller.playerRank(player.uuid());
                // Blank parts, such as a missing role or a false flag, are dropped before joining
                // with spaces.
                if (rank.hasAnyRank()) {
                    text.add(text("details.rank", String.join(" ", nonBlank(rank.prime(), rank.role(),
                            rank.veteran() ? text("rank.veteran") : "", rank.owner() ? text("rank.owner") : ""))));
                }
                controller.playerActivity(player.uuid()).ifPresent(activity ->
                        text.add(text("details.activity", text("activity." + activity.id()))));
                // The button reads unfollow when this player is the one followed, and it toggles
                // following either way.
                boolean followed = player.uuid().equals(controller.followedPlayerUuid());
                actions.add(Map.entry(tr(followed ? "unfollow" : "follow"), controller::toggleFollowSelectedPlayer));
            }
            case MapScreenController.SelectedMarker.MarkerSelection markerSelection -> {
                SquaremapMarker marker = markerSelection.marker();
                SquaremapMarker.MarkerBounds bounds = marker.bounds();
                text.add(marker.label().isBlank() ? marker.type() : marker.label());
                // A marker's position is the centre of its bounds, so bounds from x 100 to 140
                // show as 120.
                text.add(text("details.marker", markerSelection.layer().name(),
                        Math.round((bounds.minX() + bounds.maxX()) * 0.5), Math.round((bounds.minZ() + bounds.maxZ()) * 0.5)));
                if (marker instanceof IconMarker icon) {
                    text.add(icon.description());
                }
                Optional<CommunityEntry> community = controller.selectedCommunityEntry();
                if (community.isPresent() && controller.showExtraMarkerInformation()) {
                    CommunityEntry entry = community.get();
                    // The community description is skipped when it equals the icon description
                    // already added, so it isn't shown twice.
                    if (!(marker instanceof IconMarker icon && entry.description().equals(icon.description()))) {
                        text.add(entry.description());
                    }
                    // Owner, founding year and contact are left out when empty, and the remaining
                    // parts are joined with " | ".
                    text.add(String.join(" | ", nonBlank(
                            entry.owner().isBlank() ? "" : text("details.owner", entry.owner()),
                            entry.foundingYear() == null ? "" : text("details.founded", entry.foundingYear()),
                            entry.contact().isBlank() ? "" : text("details.contact", entry.contact()),
                            String.join(", ", entry.tags()))));
                }
                controller.selectedDiscordUrl().ifPresent(uri ->
                        actions.add(Map.entry(tr("discord"), () -> Util.getPlatform().openUri(uri))));
                controller.selectedEconomyShop().ifPresent(shop -> text.add(text("details.shop",
                        shop.company().name(), shop.shop().name(), shop.company().offers().size())));
                // Only official markers that accept ratings get the rating line and the row of
                // stars.
                Optional<OfficialMarkerInfo> official = controller.selectedOfficialMarker().filter(OfficialMarkerInfo::rateable);
                if (official.isPresent()) {
                    // The auth client knows the average only after a rating of this session; until
                    // then the official markers' own figures are shown.
                    OfficialMapAuthClient.RatingState rating = AgoniaAtlasClient.officialMapAuthClient().rating(official.get().key());
                    boolean fresh = rating.average() >= 0;
                    double average = fresh ? rating.average() : official.get().averageRating();
                    // -1 stands for no rating yet.
                    text.add(text("details.rating", rating.mine() > 0 ? rating.mine() : "-",
                            average < 0 ? "-" : String.format(Locale.ROOT, "%.1f", average),
                            fresh ? rating.count() : official.get().ratingCount()));
                    // A pending request, or its error, shows as one more line under the rating.
                    if (rating.loading() || !rating.error().isBlank()) {
                        text.add(rating.loading() ? text("details.rating_loading") : rating.error());
                    }
                    // Asks for a second button row, for the stars.
                    rateable = true;
                }
            }
        }
        actions.add(Map.entry(tr("close"), controller::clearSelection));

        // The text narrows when a body picture sits on the right: 250 - 8 - 30 = 212 pixels
        // instead of 242.
        int textWidth = DETAILS_WIDTH - 8 - (shownPlayer == null ? 0 : 30);
        List<String> wrapped = text.stream().flatMap(line -> wrap(line, textWidth).stream()).toList();
        int buttonRows = rateable ? 2 : 1;
        // Lines that fit the map height after the button rows and 12 pixels of padding. A 200
        // pixel map with two button rows gives (200 - 12 - 32) / 10 = 15 lines, and the rest are
        // dropped.
        int maxLines = (mapBottom - mapTop - 12 - buttonRows * (ROW + 2)) / LINE;
        List<String> shown = wrapped.subList(0, Math.min(wrapped.size(), maxLines));
        // The panel grows upward from the map bottom, so its top depends on how many lines are
        // shown.
        int top = mapBottom - 8 - shown.size() * LINE - buttonRows * (ROW + 2);
        detailsBox = new Box(2, top - 4, 2 + DETAILS_WIDTH, mapBottom - 2);
        panels.add(detailsBox);
        for (int i = 0; i < shown.size(); i++) {
            // The first line is the title in full colour and the rest are muted; each is also cut
            // to the text width.
            lines.add(new Line(6, top + i * LINE, font.plainSubstrByWidth(shown.get(i), textWidth), i == 0 ? TEXT : MUTED));
        }
        if (shownPlayer != null) {
            SquaremapPlayerSnapshot player = shownPlayer;
            // A 24 by 48 pixel picture at the panel's right edge, beside the text; the texture is
            // looked up at draw time.
            pictures.add(new Picture(detailsBox.x2() - 28, top, 24, 48,
                    () -> AgoniaAtlasClient.playerHeadTextureManager().getBodyTexture(minecraft, player)));
        }
        // Action buttons wrap inside the panel, starting two pixels below the last text line.
        startRow(6, top + shown.size() * LINE + 2, detailsBox.x2() - 4);
        actions.forEach(action -> add(action.getKey(), action.getValue()));
        if (rateable) {
            startRow(6, cursorY + ROW + 2, detailsBox.x2() - 4);
            boolean signedIn = AgoniaAtlasClient.officialMapAuthClient().signedIn();
            for (int stars = 1; stars <= 5; stars++) {
                int rating = stars;
                // The stars are laid out even when signed out, but disabled, and a hint is drawn
                // after the last one.
                add(Component.literal(stars + "*"), () -> controller.rateSelected(rating)).active = signedIn;
            }
            if (!signedIn) {
                lines.add(new Line(cursorX + 2, cursorY + 3, text("details.rate_login"), MUTED));
            }
        }
    }

    @Override
    public void tick() {
        // The controller ticks first with the local player, before icon and data work.
        controller.tick(minecraft.player);
        // Nothing else uploads marker icons, and the map's own layers are built from community
        // and economy data; these fetches only run when their time to live has passed.
        AgoniaAtlasClient.markerIconTextureManager().tick(minecraft, ICON_UPLOADS_PER_TICK);
        AgoniaAtlasClient.markerIconTextureManager().prefetch(visibleIconIds());
        repository.refreshCommunityData(false);
        repository.refreshEconomyData(false);
        // Only the capitals and favorites tabs need marker data beyond what the controller polls,
        // and only while the sidebar shows them.
        MapScreenController.SidebarTab tab = controller.activeSidebarTab();
        if (controller.playerSidebarVisible() && (tab == MapScreenController.SidebarTab.CAPITALS
                || tab == MapScreenController.SidebarTab.FAVORITES)) {
            // Capitals and favorites read other worlds' markers, which the controller does not poll.
            repository.refreshMarkerData(false);
        }
        // Picks up data that arrived in the background (worlds, layers, list rows, account state).
        if (++ticks % REBUILD_INTERVAL_TICKS == 0) {
            // refresh keeps the search box focused, so these rebuilds don't interrupt typing.
            refresh();
        }
    }

    /**
     * Icon ids from icon markers in layers that pass the filters and show at the current zoom,
     * each id once, so only icons the overlay can draw are prefetched.
     */
    private List<String> visibleIconIds() {
        return controller.filteredMarkers().stream()
                .filter(controller::layerVisibleAtZoom)
                .flatMap(layer -> layer.markers().stream())
                .filter(IconMarker.class::isInstance)
                .map(marker -> ((IconMarker) marker).icon())
                .distinct()
                .toList();
    }

    @Override
    public void removed() {
        // Saves the camera and settings state and empties the icon prefetch queue that tick fills.
        controller.saveViewState();
        AgoniaAtlasClient.markerIconTextureManager().clearPendingPrefetch();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // Drawing order: background, map, top bar, panels, text, pictures and status bar, then the
        // widgets last, so buttons sit on top of everything.
        graphics.fill(0, 0, width, height, BACKGROUND);
        renderMap(graphics, mouseX, mouseY);
        graphics.fill(0, 0, width, mapTop, PANEL);
        for (Box box : panels) {
            graphics.fill(box.x1(), box.y1(), box.x2(), box.y2(), PANEL);
        }
        for (Line line : lines) {
            graphics.text(font, line.text(), line.x(), line.y(), line.color(), false);
        }
        for (Picture picture : pictures) {
            // Textures are looked up each frame; a null means not ready, and nothing is drawn in
            // its place.
            Identifier texture = picture.texture().get();
            if (texture != null) {
                graphics.blit(texture, picture.x(), picture.y(), picture.x() + picture.width(), picture.y() + picture.height(), 0.0f, 1.0f, 0.0f, 1.0f);
            }
        }
        renderStatus(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    private void renderMap(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Optional<SquaremapWorldSettings> settings = controller.currentWorldSettings();
        // A zoom of Integer.MIN_VALUE is treated like missing world settings: the loading text
        // shows and there is nothing to click.
        if (settings.isEmpty() || controller.zoom() == Integer.MIN_VALUE) {
            hits = List.of();
            graphics.text(font, tr("loading"), mapRight / 2 - 30, (mapTop + mapBottom) / 2, MUTED, false);
            return;
        }
        int viewportWidth = mapRight;
        int viewportHeight = mapBottom - mapTop;
        // Clips tiles and the overlay to the map area, so they can't spill under the bars or the
        // column.
        graphics.enableScissor(0, mapTop, mapRight, mapBottom);
        renderTiles(graphics, settings.get(), viewportWidth, viewportHeight);
        boolean hovering = overMap(mouseX, mouseY);
        // The hover position is passed only while the mouse is over the map and not over the
        // details panel; otherwise -1, -1 is passed.
        hits = overlay.render(graphics, font, controller, projection, settings.get(),
                hovering ? mouseX : -1, hovering ? mouseY : -1, 0, mapTop, viewportWidth, viewportHeight);
        graphics.disableScissor();
    }

    private void renderTiles(GuiGraphicsExtractor graphics, SquaremapWorldSettings settings, int viewportWidth, int viewportHeight) {
        // A tile size of zero or less from the root settings falls back to the projection's
        // default.
        int tileSize = repository.getRootSettings().map(SquaremapRootSettings::tileSize)
                .filter(size -> size > 0).orElse(SquaremapProjection.DEFAULT_TILE_SIZE);
        SquaremapProjection.TileRange range = projection.tileRange(controller.cameraCenterX(), controller.cameraCenterZ(),
                controller.zoom(), settings, tileSize, viewportWidth, viewportHeight);
        // At most this many tiles are requested and drawn per frame. Rows run top to bottom, so
        // once the budget runs out, the lower tiles are skipped.
        int budget = AgoniaAtlasClient.textureManager().residentCapacityForTileSize(tileSize);
        String world = controller.selectedWorld();
        for (int tileY = range.minTileY(); tileY <= range.maxTileY(); tileY++) {
            for (int tileX = range.minTileX(); tileX <= range.maxTileX(); tileX++) {
                if (budget-- <= 0) {
                    return;
                }
                // Also for tiles in memory: the repository re-fetches them (conditionally) once due.
                repository.requestTile(world, range.nativeZoom(), tileX, tileY);
                Optional<TileImage> tile = repository.getTile(world, range.nativeZoom(), tileX, tileY);
                // A tile that isn't loaded, or has no texture yet, is skipped and the background
                // shows through.
                Identifier texture = tile.map(image -> AgoniaAtlasClient.textureManager().getTexture(minecraft, image)).orElse(null);
                if (texture == null) {
                    continue;
                }
                // A tile's corner in world blocks is its index times the blocks it covers, so tile
                // 3 at 512 blocks per tile starts at block 1536.
                SquaremapProjection.ScreenPoint corner = projection.worldToScreen(tileX * range.blocksPerTile(), tileY * range.blocksPerTile(),
                        controller.cameraCenterX(), controller.cameraCenterZ(), controller.zoom(), settings, viewportWidth, viewportHeight);
                int x1 = (int) Math.floor(corner.x());
                // The projection works in viewport coordinates, so only y gets the mapTop offset;
                // the map's left edge is at x 0.
                int y1 = mapTop + (int) Math.floor(corner.y());
                int x2 = (int) Math.floor(corner.x() + range.tileScreenSize());
                int y2 = mapTop + (int) Math.floor(corner.y() + range.tileScreenSize());
                graphics.blit(texture, x1, y1, x2, y2, 0.0f, 1.0f, 0.0f, 1.0f);
            }
        }
    }

    private void renderStatus(GuiGraphicsExtractor graphics) {
        graphics.fill(0, height - STATUS_HEIGHT, width, height, PANEL);
        String message = controller.statusMessage();
        graphics.text(font, message, 4, height - STATUS_HEIGHT + 2, TEXT, false);
        MapStatus status = controller.status();
        List<String> flags = new ArrayList<>();
        // A TreeMap sorts the errors by endpoint, so their order stays the same from frame to
        // frame.
        new TreeMap<>(status.errorFlags()).forEach((endpoint, error) -> flags.add(text("status.error", endpoint, error)));
        String loading = trueKeys(status.loadingFlags());
        String stale = trueKeys(status.staleFlags());
        if (!loading.isEmpty()) {
            flags.add(text("status.loading", loading));
        }
        if (!stale.isEmpty()) {
            flags.add(text("status.stale", stale));
        }
        // The flags are cut to the space the message leaves free and then right-aligned against
        // the screen edge.
        String right = font.plainSubstrByWidth(String.join("  ", flags), width - font.width(message) - 16);
        graphics.text(font, right, width - 4 - font.width(right), height - STATUS_HEIGHT + 2, WARNING, false);
    }

    private static String trueKeys(Map<String, Boolean> flags) {
        // Keys whose flag is true, sorted and joined with commas; an empty string means no flag is
        // set.
        return flags.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).sorted().collect(Collectors.joining(", "));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        // Widgets get the click first, so buttons drawn over the map take it before the map does.
        if (super.mouseClicked(event, doubleClick)) {
            // Buttons keep no focus (they were rebuilt anyway), so Enter and the arrows stay with the map.
            if (getFocused() != searchBox) {
                setFocused(null);
            }
            return true;
        }
        // Clicks off the map that no widget took, including clicks on the details panel, are left
        // unhandled.
        if (!overMap(mouseX, mouseY)) {
            return false;
        }
        setFocused(null);
        // A right click copies the block coordinates under the cursor, floored so that -0.5
        // becomes -1.
        if (button == InputConstants.MOUSE_BUTTON_RIGHT) {
            worldAt(mouseX, mouseY).ifPresent(point ->
                    controller.copyMapCoordinates(minecraft, (int) Math.floor(point.x()), (int) Math.floor(point.z())));
            return true;
        }
        if (button != InputConstants.MOUSE_BUTTON_LEFT) {
            return false;
        }
        // Hit targets come in draw order, so the last one under the mouse is on top.
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).contains(mouseX, mouseY)) {
                switch (hits.get(i).payload()) {
                    case MapScreenController.SelectedMarker.MarkerSelection marker -> {
                        controller.selectMarker(marker.layer(), marker.marker());
                        // Selecting a shop marker also opens its company in the economy sidebar.
                        controller.selectedEconomyShop().ifPresent(controller::showEconomySidebar);
                    }
                    case MapScreenController.SelectedMarker.PlayerSelection player -> controller.selectPlayer(player.player());
                }
                // Rebuilds at once, so the details panel for the new selection appears.
                refresh();
                return true;
            }
        }
        // A left click on empty map starts a drag, which mouseReleased ends.
        dragging = true;
        return true;
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (super.mouseDragged(event, dragX, dragY)) {
            return true;
        }
        Optional<SquaremapWorldSettings> settings = controller.currentWorldSettings();
        if (!dragging || settings.isEmpty()) {
            return false;
        }
        // Pixels become blocks through the scale and are negated so the map follows the mouse; at
        // 2 pixels per block, a 10 pixel drag pans the camera 5 blocks the other way.
        double scale = projection.pixelsPerBlock(controller.zoom(), settings.get());
        controller.pan(-dragX / scale, -dragY / scale);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Cleared before the widgets see the release, so a drag ends wherever the button is let
        // go.
        dragging = false;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (super.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
            return true;
        }
        // Over the sidebar, each notch moves the list three entries, never below zero; the upper
        // bound is applied by initSidebar during the rebuild.
        if (mouseX >= mapRight && mouseY >= mapTop && !settingsOpen) {
            sidebarScroll = Math.max(0, sidebarScroll - (int) Math.signum(scrollY) * 3);
            refresh();
            return true;
        }
        // Horizontal-only scrolling doesn't zoom.
        if (!overMap(mouseX, mouseY) || scrollY == 0) {
            return false;
        }
        if (scrollY > 0) {
            controller.zoomIn();
        } else {
            controller.zoomOut();
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (super.keyPressed(event)) {
            return true;
        }
        // While typing, + and - belong to the search text ("-200 64").
        boolean typing = searchBox.isFocused();
        // Handled keys go on to the rebuild below, and unhandled keys return false without one.
        switch (event.key()) {
            case InputConstants.KEY_RETURN -> controller.jumpToBestSearchResult(minecraft.player);
            case InputConstants.KEY_LEFT -> panKeys(-1, 0);
            case InputConstants.KEY_RIGHT -> panKeys(1, 0);
            case InputConstants.KEY_UP -> panKeys(0, -1);
            case InputConstants.KEY_DOWN -> panKeys(0, 1);
            case InputConstants.KEY_EQUALS, InputConstants.KEY_ADD -> {
                if (typing) return false;
                controller.zoomIn();
            }
            case InputConstants.KEY_MINUS, InputConstants.KEY_SUBTRACT -> {
                if (typing) return false;
                controller.zoomOut();
            }
            default -> {
                return false;
            }
        }
        refresh();
        return true;
    }

    /** Pans by a quarter of the viewport. */
    private void panKeys(int dx, int dz) {
        controller.currentWorldSettings().ifPresent(settings -> {
            double scale = projection.pixelsPerBlock(controller.zoom(), settings);
            // A quarter of the viewport in blocks; a 400 pixel wide map at 2 pixels per block pans
            // 400 / 4 / 2 = 50 blocks.
            controller.pan(dx * mapRight / 4.0 / scale, dz * (mapBottom - mapTop) / 4.0 / scale);
        });
    }

    private Optional<SquaremapProjection.WorldPoint> worldAt(double mouseX, double mouseY) {
        // Mouse y is made relative to the map top, and the viewport size is the one renderMap
        // uses, so clicks match what was drawn.
        return controller.currentWorldSettings().map(settings -> projection.screenToWorld(mouseX, mouseY - mapTop,
                controller.cameraCenterX(), controller.cameraCenterZ(), controller.zoom(), settings, mapRight, mapBottom - mapTop));
    }

    private boolean overMap(double mouseX, double mouseY) {
        // The right and bottom edges are excluded, and so is the details panel, which covers part
        // of the map.
        return mouseX >= 0 && mouseX < mapRight && mouseY >= mapTop && mouseY < mapBottom
                && (detailsBox == null || !detailsBox.contains(mouseX, mouseY));
    }

    /** rebuildWidgets drops focus; the search box gets it back so typing goes on. */
    private void refresh() {
        // Focus has to be read before the rebuild, because the rebuild clears it.
        boolean typing = searchBox != null && searchBox.isFocused();
        rebuildWidgets();
        if (typing) {
            setFocused(searchBox);
        }
    }

    private void startRow(int left, int top, int right) {
        rowLeft = left;
        rowRight = right;
        cursorX = left;
        cursorY = top;
    }

    /** Adds a button after the previous one, wrapping at the row's right edge. */
    private Button add(Component label, Runnable action) {
        int buttonWidth = font.width(label) + 8;
        // The row wraps only if the cursor has moved past its start, so a button wider than the
        // whole row still goes at the row start instead of wrapping again and again.
        if (cursorX + buttonWidth > rowRight && cursorX > rowLeft) {
            cursorX = rowLeft;
            cursorY += ROW + 2;
        }
        Button button = button(cursorX, cursorY, buttonWidth, label, action);
        cursorX += buttonWidth + 2;
        return button;
    }

    private Button button(int x, int y, int buttonWidth, Component label, Runnable action) {
        // Every button runs its action and then rebuilds, so the layout reflects the new state at
        // once.
        return addRenderableWidget(Button.builder(label, pressed -> {
            action.run();
            refresh();
        }).bounds(x, y, buttonWidth, ROW).build());
    }

    private void toggle(String label, boolean on, Runnable action) {
        // The on and off translations take the label as their argument.
        add(tr(on ? "on" : "off", label), action);
    }

    private void toggleRow(String label, boolean on, Runnable action) {
        listRow(text(on ? "on" : "off", label), action);
    }

    /** A full-width row of the column's list; rows above the scroll position or below the column are left out. */
    private void listRow(String label, Runnable action) {
        // listIndex advances before the checks, so skipped and cut-off entries still count toward
        // the scroll clamp.
        if (listIndex++ < sidebarScroll || cursorY + ROW > listBottom) {
            return;
        }
        button(rowLeft, cursorY, rowRight - rowLeft, Component.literal(font.plainSubstrByWidth(label, rowRight - rowLeft - 8)), action);
        cursorY += ROW + 1;
    }

    private void listText(String text, int color) {
        // Same rules as listRow, but the entry is recorded text rather than a button.
        if (listIndex++ < sidebarScroll || cursorY + LINE > listBottom) {
            return;
        }
        lines.add(new Line(rowLeft + 2, cursorY + 2, font.plainSubstrByWidth(text, rowRight - rowLeft - 4), color));
        cursorY += LINE + 2;
    }

    private void listWrapped(String text) {
        wrap(text, rowRight - rowLeft - 4).forEach(line -> listText(line, MUTED));
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> wrapped = new ArrayList<>();
        String line = "";
        // Splits on runs of whitespace, and a null text gives no lines. A word wider than maxWidth
        // stays uncut on its own line, because a word only moves down when the line already has
        // text.
        for (String word : text == null ? new String[0] : text.trim().split("\\s+")) {
            String longer = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.width(longer) > maxWidth) {
                wrapped.add(line);
                line = word;
            } else {
                line = longer;
            }
        }
        // Blank input, such as an empty string, gives no lines at all.
        if (!line.isBlank()) {
            wrapped.add(line);
        }
        return wrapped;
    }

    private String worldName(String worldId) {
        // Falls back to the raw world id when the world is unknown or its display name is null or
        // blank.
        return repository.getWorlds().stream()
                .filter(world -> world.name().equals(worldId) && world.displayName() != null && !world.displayName().isBlank())
                .map(SquaremapWorldInfo::displayName)
                .findFirst().orElse(worldId);
    }

    private static String price(EconomyOffer offer) {
        // Locale.ROOT makes prices show two decimals with a dot, whatever the game's language.
        return String.format(Locale.ROOT, "%.2f", offer.price());
    }

    private static List<String> nonBlank(String... values) {
        // Drops nulls as well as blank strings, so the callers can pass empty parts freely.
        return Stream.of(values).filter(value -> value != null && !value.isBlank()).toList();
    }

    /**
     * Every key gets the screen's prefix, so call sites pass only the last part.
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("screen.agonia_atlas." + key, args);
    }

    private static String text(String key, Object... args) {
        // Resolves the translation at once, for code that measures or joins plain strings.
        return tr(key, args).getString();
    }

    private record Box(int x1, int y1, int x2, int y2) {
        /**
         * Half-open like the map bounds: a point on the right or bottom edge is outside.
         */
        boolean contains(double x, double y) {
            return x >= x1 && x < x2 && y >= y1 && y < y2;
        }
    }

    private record Line(int x, int y, String text, int color) {
    }

    /**
     * The supplier is called on each frame, so a picture appears once its texture is ready.
     */
    private record Picture(int x, int y, int width, int height, Supplier<Identifier> texture) {
    }
}
