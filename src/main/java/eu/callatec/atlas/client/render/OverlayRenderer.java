/*
 * Draws one frame of the map overlay: vector shapes, icon markers, player heads with optional view
 * cones and activity icons, label chips with connector lines, and a focused redraw of whatever the
 * mouse is over. render walks the filtered layers and sorts each icon into a visual style and a
 * category. It draws each item at once and records icon, player and label requests, holding city
 * icons back until the players are drawn. The requests are then replayed in a fixed stacking
 * order, with labels placed greedily by priority so they avoid each other. Between frames only the
 * cached icon-family index and the player position interpolator persist, and the returned hit
 * targets let the caller map clicks to items.
 */
package eu.callatec.atlas.client.render;

import eu.callatec.atlas.client.AgoniaAtlasClient;
import eu.callatec.atlas.client.screen.MapScreenController;
import eu.callatec.atlas.model.CircleMarker;
import eu.callatec.atlas.model.EllipseMarker;
import eu.callatec.atlas.model.IconMarker;
import eu.callatec.atlas.model.MarkerLayer;
import eu.callatec.atlas.model.PlayerActivity;
import eu.callatec.atlas.model.PolygonMarker;
import eu.callatec.atlas.model.PolylineMarker;
import eu.callatec.atlas.model.RectangleMarker;
import eu.callatec.atlas.model.SquaremapMarker;
import eu.callatec.atlas.model.SquaremapPlayerSnapshot;
import eu.callatec.atlas.model.SquaremapWorldSettings;
import eu.callatec.atlas.projection.SquaremapProjection;
import eu.callatec.atlas.util.MarkerClassifier;
import eu.callatec.atlas.util.MarkerSearch;
import eu.callatec.atlas.util.PlayerDirectionGeometry;
import eu.callatec.atlas.util.PlayerPositionInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class OverlayRenderer {
    /**
     * Time window and distance threshold handed to PlayerPositionInterpolator. This class only
     * feeds it positions through update, prunes it with retainPlayers and empties it with clear.
     */
    private static final long PLAYER_INTERPOLATION_NANOS = TimeUnit.MILLISECONDS.toNanos(900L);
    private static final double PLAYER_TELEPORT_DISTANCE = 256.0;
    /**
     * Colours here and below are ARGB ints with alpha in the top byte, so 0xCC is about 80 percent
     * opaque and 0xFF is fully opaque.
     */
    private static final int LABEL_BG = 0xCC0F172A;
    private static final int LABEL_BORDER = 0xCC334155;
    private static final int PLAYER_LABEL_BG = 0xE01D4ED8;
    private static final int PLAYER_LABEL_BORDER = 0xFFBFDBFE;
    private static final int PLAYER_HEAD_OUTER_BORDER = 0xFFF8FAFC;
    private static final int PLAYER_HEAD_INNER_BORDER = 0xFF2563EB;
    private static final int PLAYER_HEAD_SHADOW = 0xAA0F172A;
    /**
     * The three cone colours have low alpha (0x24, 0x32, 0x48), so the stacked triangles of
     * drawPlayerDirection build up brighter towards the player.
     */
    private static final int PLAYER_DIRECTION_OUTER = 0x24FFEEB9;
    private static final int PLAYER_DIRECTION_MIDDLE = 0x32FFF3C8;
    private static final int PLAYER_DIRECTION_INNER = 0x48FFF7D6;
    /**
     * Both values go to PlayerDirectionGeometry.scaleForZoom together with the current and maximum
     * zoom, and the resulting factor multiplies the cone radii 48, 34 and 20.
     */
    private static final double PLAYER_DIRECTION_SCALE_PER_ZOOM_LEVEL = 0.78;
    private static final double PLAYER_DIRECTION_MINIMUM_SCALE = 0.42;
    private static final int CITY_LABEL_BORDER = 0xCC7DD3FC;
    private static final int CAPITAL_LABEL_BG = 0xD96B2108;
    private static final int CAPITAL_LABEL_BORDER = 0xFFFBBF24;
    private static final int SHOP_LABEL_BORDER = 0xCCD4A017;
    private static final int CASINO_LABEL_BORDER = 0xCCE11D48;
    /**
     * Bundled textures for shop and casino icons; the four below are vanilla item textures reused
     * as player activity icons.
     */
    private static final Identifier SHOP_CHEST_TEXTURE = Identifier.fromNamespaceAndPath("agonia_atlas", "textures/gui/markers/shop_chest.png");
    private static final Identifier CASINO_TEXTURE = Identifier.fromNamespaceAndPath("agonia_atlas", "textures/gui/markers/casino.png");
    private static final Identifier ELYTRA_ACTIVITY_TEXTURE = Identifier.withDefaultNamespace("textures/item/elytra.png");
    private static final Identifier MINECART_ACTIVITY_TEXTURE = Identifier.withDefaultNamespace("textures/item/minecart.png");
    private static final Identifier BOAT_ACTIVITY_TEXTURE = Identifier.withDefaultNamespace("textures/item/oak_boat.png");
    private static final Identifier RIDING_ACTIVITY_TEXTURE = Identifier.withDefaultNamespace("textures/item/saddle.png");
    /**
     * Layer ids are compared with layer.id() by equals. The user marker layer is the only one fed
     * into the icon-family index, and the spawn layer never gets a label.
     */
    private static final String USER_MARKER_LAYER_ID = "squaremarker_marker";
    private static final String SPAWN_LAYER_ID = "squaremap-spawn_icon";
    /**
     * Compared against MarkerSearch.normalize of a marker label, so the entries must be in the
     * form normalize yields. The current capital gets label priority 50, its own label colours and
     * a highlighted city icon. The other names count as capitals with priority 40 and force CITY
     * style on the user marker layer.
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

    /**
     * The three cache fields form one key and its value: the index is reused only while the world
     * id is equal and the very same layer list instance is passed in. The id starts null, so the
     * first frame builds the index.
     */
    private String cachedFamilyWorldId;
    private List<MarkerLayer> cachedFamilyLayers = List.of();
    private IconFamilyIndex cachedFamilyIndex = new IconFamilyIndex(Map.of());
    /**
     * Kept across frames so each player's drawn position can move between snapshots rather than
     * jump.
     */
    private final PlayerPositionInterpolator playerPositionInterpolator = new PlayerPositionInterpolator(
            PLAYER_INTERPOLATION_NANOS,
            PLAYER_TELEPORT_DISTANCE
    );

    /**
     * Draws every overlay element for one frame and returns clickable rectangles in screen pixels,
     * in the order they were produced, for hit testing. The projection and worldSettings must
     * describe the selected world, and the viewport values describe the on-screen map area that
     * every projected point is offset into. Layers hidden at the current zoom are skipped
     * entirely, so their markers get neither drawing nor hit targets.
     */
    public List<HitTarget> render(
            GuiGraphicsExtractor graphics,
            Font font,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int mouseX,
            int mouseY,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        List<MarkerLayer> sourceLayers = controller.rawMarkers();
        List<MarkerLayer> layers = controller.filteredMarkers();
        // The family index is built from the raw, unfiltered markers, so search or toggle
        // filtering does not change which style an icon family gets.
        IconFamilyIndex familyIndex = familyIndex(controller.selectedWorld(), sourceLayers);
        List<HitTarget> hits = new ArrayList<>();
        List<LabelRequest> labelRequests = new ArrayList<>();
        // Work lists for this frame: labels wait for placement, city icons wait until players are
        // drawn, and icon and player draws are recorded so they can be replayed above the
        // connectors. hoverLabels keeps a label for every drawn item, shown or not, so a hovered
        // item can still show its name.
        List<MarkerRenderRequest> deferredCityMarkers = new ArrayList<>();
        List<IconDrawRequest> iconDrawRequests = new ArrayList<>();
        List<PlayerDrawRequest> playerDrawRequests = new ArrayList<>();
        Map<MapScreenController.SelectedMarker, LabelRequest> hoverLabels = new HashMap<>();

        for (MarkerLayer layer : layers) {
            if (!controller.layerVisibleAtZoom(layer)) {
                continue;
            }

            for (SquaremapMarker marker : layer.markers()) {
                // City markers are drawn after the players so they stay on top
                if (marker instanceof IconMarker icon && classifyStyle(familyIndex, layer, icon) == MarkerVisualStyle.CITY) {
                    deferredCityMarkers.add(new MarkerRenderRequest(layer, icon));
                    continue;
                }

                // renderMarker returns null for markers that are off screen, filtered out or too
                // large to click; only non-null targets are kept.
                HitTarget target = renderMarker(
                        graphics,
                        font,
                        familyIndex,
                        layer,
                        marker,
                        controller,
                        projection,
                        worldSettings,
                        viewportX,
                        viewportY,
                        viewportWidth,
                        viewportHeight,
                        labelRequests,
                        iconDrawRequests,
                        hoverLabels
                );
                if (target != null) {
                    hits.add(target);
                }
            }
        }

        // One timestamp is shared by all players in this frame so their interpolation steps line
        // up.
        if (controller.playersEnabled()) {
            long frameTimeNanos = System.nanoTime();
            Set<UUID> visiblePlayerIds = new HashSet<>();
            // Each listed player's uuid is recorded so that after the loop the interpolator
            // forgets every uuid not seen this frame.
            for (SquaremapPlayerSnapshot player : controller.visiblePlayers()) {
                visiblePlayerIds.add(player.uuid());
                PlayerPositionInterpolator.Position position = playerPositionInterpolator.update(
                        player.uuid(),
                        player.world(),
                        player.x(),
                        player.z(),
                        frameTimeNanos
                );
                // The interpolated position, not the raw snapshot, is projected, so the head
                // glides between server updates.
                SquaremapProjection.ScreenPoint point = projection.worldToScreen(
                        position.x(),
                        position.z(),
                        controller.cameraCenterX(),
                        controller.cameraCenterZ(),
                        controller.zoom(),
                        worldSettings,
                        viewportWidth,
                        viewportHeight
                );

                int x = viewportX + screenPixel(point.x());
                int y = viewportY + screenPixel(point.y());

                // Off-screen players are skipped only after the interpolator update, so their
                // tracked position keeps moving and they come back at the right spot.
                if (!isInsideViewport(x, y, viewportX, viewportY, viewportWidth, viewportHeight)) {
                    continue;
                }

                // The cone is drawn before the head so the head covers its tip;
                // fillClippedTriangle keeps it inside the viewport.
                if (controller.playerDirectionsEnabled()) {
                    drawPlayerDirection(
                            graphics,
                            x,
                            y,
                            player.yaw(),
                            PlayerDirectionGeometry.scaleForZoom(
                                    controller.zoom(),
                                    worldSettings.maxZoom(),
                                    PLAYER_DIRECTION_SCALE_PER_ZOOM_LEVEL,
                                    PLAYER_DIRECTION_MINIMUM_SCALE
                            ),
                            viewportX,
                            viewportY,
                            viewportWidth,
                            viewportHeight
                    );
                }
                // orElse(null) turns a missing activity into null, which each later step reads as
                // no activity icon.
                PlayerActivity activity = controller.playerActivity(player.uuid()).orElse(null);
                // A null texture, from heads being turned off or from the manager returning none,
                // selects the plain square drawn in the else branch.
                Identifier headTexture = controller.playerHeadsEnabled()
                        ? AgoniaAtlasClient.playerHeadTextureManager().getTexture(Minecraft.getInstance(), player, worldSettings)
                        : null;
                // The head is drawn here and again in replayPlayerDraws, so it sits both under and
                // above the label connectors; both branches must stay in step with that method.
                // With a texture it is a 14 px shadow, a 10 px face and two outlines; without one,
                // a 10 px shadow, a 6 px fill and one 8 px outline.
                if (headTexture != null) {
                    graphics.fill(x - 7, y - 7, x + 7, y + 7, PLAYER_HEAD_SHADOW);
                    graphics.blit(headTexture, x - 5, y - 5, x + 5, y + 5, 0.0f, 1.0f, 0.0f, 1.0f);
                    graphics.outline(x - 6, y - 6, 12, 12, PLAYER_HEAD_OUTER_BORDER);
                    graphics.outline(x - 5, y - 5, 10, 10, PLAYER_HEAD_INNER_BORDER);
                } else {
                    graphics.fill(x - 5, y - 5, x + 5, y + 5, PLAYER_HEAD_SHADOW);
                    graphics.fill(x - 3, y - 3, x + 3, y + 3, 0xFFFFD166);
                    graphics.outline(x - 4, y - 4, 8, 8, PLAYER_HEAD_OUTER_BORDER);
                }

                MapScreenController.SelectedMarker.PlayerSelection selection = new MapScreenController.SelectedMarker.PlayerSelection(player);
                playerDrawRequests.add(new PlayerDrawRequest(selection, x, y, headTexture, activity));
                // Selected or followed players get priority 35, above ordinary city labels at 30
                // but below capitals and selected markers; others get 15. allowOverlap lets the
                // name be forced onto its first spot when every spot is taken, and it is on only
                // when names are set to always show.
                LabelRequest playerLabel = new LabelRequest(
                        selection,
                        playerLabelText(player),
                        playerLabelPlacements(x, y, activity),
                        x,
                        y,
                        0xFFFFFFFF,
                        PLAYER_LABEL_BG,
                        PLAYER_LABEL_BORDER,
                        isSelectedPlayer(controller, player) || isFollowedPlayer(controller, player) ? 35 : 15,
                        controller.playerNamesAlwaysVisible()
                );
                hoverLabels.put(selection, playerLabel);
                // The label is kept in hoverLabels in every case but joins placement only when
                // shouldShowPlayerLabel agrees.
                if (shouldShowPlayerLabel(controller, worldSettings, player)) {
                    labelRequests.add(playerLabel);
                }
                // Without an activity the target is the 12 px head frame. With one it spans x-16
                // to x+16 and y-10 to y+17, which holds the largest activity icons: the elytra
                // reaches x±15 and y±9, and the saddle runs from y-1 to y+16.
                hits.add(activity == null
                        ? new HitTarget(x - 6, y - 6, 12, 12, selection)
                        : new HitTarget(x - 16, y - 10, 32, 27, selection));
            }
            // retainPlayers drops tracking for players that left the visible list; with players
            // turned off, clear empties the interpolator.
            playerPositionInterpolator.retainPlayers(visiblePlayerIds);
        } else {
            playerPositionInterpolator.clear();
        }

        // Cities are rendered after players, so their hit targets come last in hits and win hover
        // ties against other markers.
        for (MarkerRenderRequest request : deferredCityMarkers) {
            HitTarget target = renderMarker(
                    graphics,
                    font,
                    familyIndex,
                    request.layer(),
                    request.marker(),
                    controller,
                    projection,
                    worldSettings,
                    viewportX,
                    viewportY,
                    viewportWidth,
                    viewportHeight,
                    labelRequests,
                    iconDrawRequests,
                    hoverLabels
            );
            if (target != null) {
                hits.add(target);
            }
        }

        // This order matters: connectors first, then the replayed icons, players and cities over
        // them, then the label boxes over all. The hover overlay follows so the hovered item ends
        // up above all of it.
        List<ResolvedLabelRequest> resolvedLabels = resolveLabels(font, labelRequests, viewportX, viewportY, viewportWidth, viewportHeight);
        renderLabelConnectors(graphics, resolvedLabels);
        // Non-city and city requests share one list and are split by style here so the player
        // layer can go between them.
        replayIconDraws(graphics, iconDrawRequests.stream().filter(request -> request.style() != MarkerVisualStyle.CITY).toList());
        replayPlayerDraws(graphics, font, playerDrawRequests);
        replayIconDraws(graphics, iconDrawRequests.stream().filter(request -> request.style() == MarkerVisualStyle.CITY).toList());
        renderResolvedLabels(graphics, font, resolvedLabels);

        // The hovered item is looked up only after labels are placed, because a label box counts
        // as part of the item it names.
        MapScreenController.SelectedMarker hovered = findHoveredSelection(mouseX, mouseY, hits, resolvedLabels);
        if (hovered != null) {
            renderFocusedOverlay(
                    graphics,
                    font,
                    hovered,
                    hoverLabels.get(hovered),
                    iconDrawRequests,
                    playerDrawRequests,
                    resolvedLabels,
                    viewportX,
                    viewportY,
                    viewportWidth,
                    viewportHeight
            );
        }

        return hits;
    }

    /**
     * Infers a style for user-layer icons from how their families are labelled. Each icon id maps
     * to a family key from its texture metadata; every marker using an icon of the family votes
     * through its label, and the family's style then applies to all its icon ids. An icon whose
     * own markers carry no telling label can thus still become SHOP or CASINO through a sibling
     * icon. Icons without metadata are left out, and classifyStyle then treats them as OFFICIAL.
     */
    private IconFamilyIndex buildFamilyIndex(List<MarkerLayer> layers) {
        Map<Long, FamilyStatsBuilder> families = new HashMap<>();
        Map<String, Long> iconFamilies = new HashMap<>();

        MarkerIconTextureManager manager = AgoniaAtlasClient.markerIconTextureManager();
        for (MarkerLayer layer : layers) {
            if (!USER_MARKER_LAYER_ID.equals(layer.id())) {
                continue;
            }

            for (SquaremapMarker marker : layer.markers()) {
                // The skipped icons are those classifyStyle already makes CITY without asking the
                // index: null, blank or ending in an underscore.
                if (!(marker instanceof IconMarker icon) || icon.icon() == null || icon.icon().isBlank() || icon.icon().endsWith("_")) {
                    continue;
                }
                // ensureMetadata is called first so metadata has a chance to return a value; a
                // null result leaves this icon out of the index for as long as the cache holds.
                manager.ensureMetadata(icon.icon());
                MarkerIconTextureManager.IconMetadata metadata = manager.metadata(icon.icon());
                if (metadata == null) {
                    continue;
                }

                // Several icon ids may share one family key. computeIfAbsent creates the builder
                // from the first icon seen, so the small-square test in style uses that icon's
                // metadata.
                iconFamilies.put(icon.icon(), metadata.familyKey());
                families.computeIfAbsent(metadata.familyKey(), ignored -> new FamilyStatsBuilder(metadata))
                        .observe(icon.label());
            }
        }

        // Second pass: each icon id gets its family's final style only after all votes are
        // counted, so the order of markers does not matter.
        Map<String, MarkerVisualStyle> iconStyles = new HashMap<>();
        for (Map.Entry<String, Long> entry : iconFamilies.entrySet()) {
            FamilyStatsBuilder stats = families.get(entry.getValue());
            if (stats != null) {
                iconStyles.put(entry.getKey(), stats.style());
            }
        }

        return new IconFamilyIndex(iconStyles);
    }

    /**
     * Returns the cached index when the world id matches and sourceLayers is the same instance,
     * compared by identity rather than equals. A new list with identical contents still rebuilds,
     * and a null world id never hits the cache, so it rebuilds every frame.
     */
    private IconFamilyIndex familyIndex(String worldId, List<MarkerLayer> sourceLayers) {
        if (worldId != null && worldId.equals(cachedFamilyWorldId) && sourceLayers == cachedFamilyLayers) {
            return cachedFamilyIndex;
        }
        cachedFamilyWorldId = worldId;
        cachedFamilyLayers = sourceLayers;
        cachedFamilyIndex = buildFamilyIndex(sourceLayers);
        return cachedFamilyIndex;
    }

    /**
     * The switch has no default, which compiles only because these cases cover every permitted
     * SquaremapMarker subtype; a new subtype needs a case here.
     */
    private HitTarget renderMarker(
            GuiGraphicsExtractor graphics,
            Font font,
            IconFamilyIndex familyIndex,
            MarkerLayer layer,
            SquaremapMarker marker,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight,
            List<LabelRequest> labelRequests,
            List<IconDrawRequest> iconDrawRequests,
            Map<MapScreenController.SelectedMarker, LabelRequest> hoverLabels
    ) {
        return switch (marker) {
            case IconMarker icon -> renderIcon(
                    graphics,
                    font,
                    familyIndex,
                    layer,
                    icon,
                    controller,
                    projection,
                    worldSettings,
                    viewportX,
                    viewportY,
                    viewportWidth,
                    viewportHeight,
                    labelRequests,
                    iconDrawRequests,
                    hoverLabels
            );
            case PolylineMarker polyline -> renderPolyline(graphics, layer, polyline, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
            case PolygonMarker polygon -> renderPolygon(graphics, layer, polygon, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
            case RectangleMarker rectangle -> renderRectangle(graphics, layer, rectangle, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
            case CircleMarker circle -> renderCircle(graphics, layer, circle, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
            case EllipseMarker ellipse -> renderEllipse(graphics, layer, ellipse, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
        };
    }

    /**
     * Projects an icon, applies the visibility rules and draws it once, then records a replay
     * request, a hover label and possibly a placed label. Returns null when the anchor point is
     * off screen or a rule hides the icon; otherwise the drawn rectangle is its hit target.
     */
    private HitTarget renderIcon(
            GuiGraphicsExtractor graphics,
            Font font,
            IconFamilyIndex familyIndex,
            MarkerLayer layer,
            IconMarker icon,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight,
            List<LabelRequest> labelRequests,
            List<IconDrawRequest> iconDrawRequests,
            Map<MapScreenController.SelectedMarker, LabelRequest> hoverLabels
    ) {
        SquaremapProjection.ScreenPoint point = projection.worldToScreen(
                icon.point().x(),
                icon.point().z(),
                controller.cameraCenterX(),
                controller.cameraCenterZ(),
                controller.zoom(),
                worldSettings,
                viewportWidth,
                viewportHeight
        );

        int x = viewportX + screenPixel(point.x());
        int y = viewportY + screenPixel(point.y());

        if (!isInsideViewport(x, y, viewportX, viewportY, viewportWidth, viewportHeight)) {
            return null;
        }

        MapScreenController.SelectedMarker.MarkerSelection selection = new MapScreenController.SelectedMarker.MarkerSelection(layer, icon);
        // Selection overrides every hiding rule below, so a selected icon is drawn even with its
        // category toggle off or the zoom too low.
        boolean selectedMarker = controller.isSelectedMarker(layer, icon);

        MarkerVisualStyle style = classifyStyle(familyIndex, layer, icon);
        MarkerCategory category = classifyCategory(familyIndex, layer, icon, style);
        // The category picks the toggle: CITY uses citiesEnabled, SHOP (shops and casinos) uses
        // shopsEnabled, and OTHER uses otherLocationsEnabled.
        if (!selectedMarker && !(category == MarkerCategory.CITY ? controller.citiesEnabled()
                : category == MarkerCategory.SHOP ? controller.shopsEnabled() : controller.otherLocationsEnabled())) {
            return null;
        }
        // Shops need a zoom at least two levels below the maximum; with minZoom 0 and maxZoom 3
        // they appear from zoom 1.
        if (!selectedMarker && category == MarkerCategory.SHOP && controller.zoom() < shopVisibilityZoom(worldSettings)) {
            return null;
        }
        // POI icons in OTHER need one level below the maximum, zoom 2 in the example above. End
        // portals are exempt and stay visible at every zoom.
        if (!selectedMarker
                && category == MarkerCategory.OTHER
                && style == MarkerVisualStyle.POI
                && !MarkerClassifier.isEndPortalLabel(icon.label())
                && controller.zoom() < poiVisibilityZoom(worldSettings)) {
            return null;
        }
        // The anchor is the icon's pixel that sits on the projected point, so left and top are
        // chosen to land the anchor on (x, y).
        IconDimensions dimensions = dimensionsFor(icon, style);
        int width = dimensions.width();
        int height = dimensions.height();
        int anchorX = dimensions.anchorX();
        int anchorY = dimensions.anchorY();
        int left = x - anchorX;
        int top = y - anchorY;

        switch (style) {
            case OFFICIAL -> drawRegisteredIcon(graphics, icon, left, top, width, height, 0xFF8ECAE6, false, 0);
            case POI -> drawRegisteredIcon(graphics, icon, left, top, width, height, 0xFFCBD5E1, true, MarkerClassifier.isEndPortalLabel(icon.label()) ? 0xCC9F7AEA : 0);
            case SHOP -> drawBundledIcon(graphics, SHOP_CHEST_TEXTURE, left, top, width, height);
            case CASINO -> drawBundledIcon(graphics, CASINO_TEXTURE, left, top, width, height);
            case CITY -> drawCityIcon(graphics, left, top, width, height, isCurrentCapital(icon));
        }

        // While a product search is active, each icon from the economy shop layer gets a double
        // gold outline. The selection outline uses the same offsets and is drawn after it, so it
        // covers the gold one on a selected shop.
        if ("agonia_atlas_economy_shops".equals(layer.id()) && controller.economyProductSearchActive()) {
            graphics.outline(left - 3, top - 3, width + 6, height + 6, 0xFFFBBF24);
            graphics.outline(left - 4, top - 4, width + 8, height + 8, 0x88F59E0B);
        }

        if (selectedMarker) {
            graphics.outline(left - 3, top - 3, width + 6, height + 6, 0xFF60A5FA);
            graphics.outline(left - 4, top - 4, width + 8, height + 8, 0xAA1D4ED8);
        }

        // Recorded with its computed style and flags so replayIconDraws and drawFocusedIcon can
        // redraw it without classifying it again.
        iconDrawRequests.add(new IconDrawRequest(
                selection,
                icon,
                style,
                left,
                top,
                width,
                height,
                MarkerClassifier.isEndPortalLabel(icon.label()),
                isCurrentCapital(icon)
        ));
        // hoverLabel is null for spawn and end portal markers, so they show no label even when
        // hovered.
        LabelRequest hoverLabel = buildMarkerLabelRequest(selection, layer, icon, style, x, y, left, top, width, height);
        if (hoverLabel != null) {
            hoverLabels.put(selection, hoverLabel);
        }
        // A selected marker's label joins placement at every zoom and is raised to priority 100,
        // so it claims a spot before any other label.
        if (hoverLabel != null && (selectedMarker || shouldShowMarkerLabel(layer, controller, worldSettings, icon, style))) {
            labelRequests.add(selectedMarker ? withPriority(hoverLabel, 100) : hoverLabel);
        }
        return new HitTarget(left, top, width, height, selection);
    }

    /**
     * Copies a label request with only its priority changed, since records cannot be modified.
     */
    private static LabelRequest withPriority(LabelRequest request, int priority) {
        return new LabelRequest(
                request.payload(),
                request.text(),
                request.placements(),
                request.originX(),
                request.originY(),
                request.textColor(),
                request.backgroundColor(),
                request.borderColor(),
                priority,
                request.allowOverlap()
        );
    }

    /**
     * Draws a texture-backed icon over the shared shadow. framed adds a dark box and grey outline
     * one pixel around the icon, and a non-zero accentOutline draws one more ring two pixels out,
     * with 0 meaning none. When the texture manager returns null, a fallback badge in fallbackFill
     * is drawn instead.
     */
    private void drawRegisteredIcon(
            GuiGraphicsExtractor graphics,
            IconMarker icon,
            int left,
            int top,
            int width,
            int height,
            int fallbackFill,
            boolean framed,
            int accentOutline
    ) {
        drawMarkerIconShadow(graphics, left, top, width, height);
        if (framed) {
            graphics.fill(left - 1, top - 1, left + width + 1, top + height + 1, 0xE20F172A);
            graphics.outline(left - 1, top - 1, width + 2, height + 2, 0xCC64748B);
        }
        if (accentOutline != 0) {
            graphics.outline(left - 2, top - 2, width + 4, height + 4, accentOutline);
        }

        AgoniaAtlasClient.markerIconTextureManager().ensureMetadata(icon.icon());
        Identifier texture = AgoniaAtlasClient.markerIconTextureManager().getTexture(Minecraft.getInstance(), icon.icon());
        if (texture != null) {
            graphics.blit(texture, left, top, left + width, top + height, 0.0f, 1.0f, 0.0f, 1.0f);
        } else {
            drawFallbackBadge(graphics, left, top, width, height, fallbackFill, 0xFF0F172A);
        }
    }

    /**
     * The line is clipped segment by segment to the viewport, while the hit target comes
     * separately from the marker's world bounds.
     */
    private HitTarget renderPolyline(
            GuiGraphicsExtractor graphics,
            MarkerLayer layer,
            PolylineMarker polyline,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        renderLineSequence(graphics, polyline.points(), controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight, 0xFFD62828);
        return boundsTarget(layer, polyline, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    private HitTarget renderPolygon(
            GuiGraphicsExtractor graphics,
            MarkerLayer layer,
            PolygonMarker polygon,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        // The first point again at the end closes the outline.
        renderLineSequence(graphics, Stream.concat(polygon.points().stream(), polygon.points().stream().limit(1)).toList(), controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight, 0xFF219EBC);
        return boundsTarget(layer, polygon, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    /**
     * Both corners are projected and then ordered with min and max, so the box is the same
     * whichever corner lands on the smaller screen value; corners at (50, 80) and (20, 10) give
     * the box from 20,10 to 50,80.
     */
    private HitTarget renderRectangle(
            GuiGraphicsExtractor graphics,
            MarkerLayer layer,
            RectangleMarker rectangle,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        SquaremapProjection.ScreenPoint min = projection.worldToScreen(rectangle.min().x(), rectangle.min().z(), controller.cameraCenterX(), controller.cameraCenterZ(), controller.zoom(), worldSettings, viewportWidth, viewportHeight);
        SquaremapProjection.ScreenPoint max = projection.worldToScreen(rectangle.max().x(), rectangle.max().z(), controller.cameraCenterX(), controller.cameraCenterZ(), controller.zoom(), worldSettings, viewportWidth, viewportHeight);
        int x1 = viewportX + screenPixel(Math.min(min.x(), max.x()));
        int y1 = viewportY + screenPixel(Math.min(min.y(), max.y()));
        int x2 = viewportX + screenPixel(Math.max(min.x(), max.x()));
        int y2 = viewportY + screenPixel(Math.max(min.y(), max.y()));
        if (!intersectsViewport(x1, y1, x2, y2, viewportX, viewportY, viewportWidth, viewportHeight)) {
            return null;
        }
        // Width and height are at least 1, so a rectangle smaller than a pixel still shows as a
        // dot. The hit target reuses the same box and, unlike boundsTarget, has no size limit.
        graphics.outline(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1), 0xFFFB8500);
        return new HitTarget(x1, y1, Math.max(1, x2 - x1), Math.max(1, y2 - y1), new MapScreenController.SelectedMarker.MarkerSelection(layer, rectangle));
    }

    /**
     * A circle is drawn as an ellipse with equal radii.
     */
    private HitTarget renderCircle(
            GuiGraphicsExtractor graphics,
            MarkerLayer layer,
            CircleMarker circle,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        renderEllipseOutline(graphics, circle.center().x(), circle.center().z(), circle.radius(), circle.radius(), controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight, 0xFF90BE6D);
        return boundsTarget(layer, circle, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    private HitTarget renderEllipse(
            GuiGraphicsExtractor graphics,
            MarkerLayer layer,
            EllipseMarker ellipse,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        renderEllipseOutline(graphics, ellipse.center().x(), ellipse.center().z(), ellipse.radiusX(), ellipse.radiusZ(), controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight, 0xFF90BE6D);
        return boundsTarget(layer, ellipse, controller, projection, worldSettings, viewportX, viewportY, viewportWidth, viewportHeight);
    }

    /**
     * Samples 33 points at angles from 0 to 2π in 32 steps; the last equals the first, so the 32
     * segments close the ring, and with any radius the points are 11.25 degrees apart. Each point
     * is projected on its own so the shape follows the projection, and each segment is clipped to
     * the viewport.
     */
    private void renderEllipseOutline(
            GuiGraphicsExtractor graphics,
            double centerX,
            double centerZ,
            double radiusX,
            double radiusZ,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight,
            int color
    ) {
        SquaremapProjection.ScreenPoint previous = null;
        for (int i = 0; i <= 32; i++) {
            double angle = (Math.PI * 2.0 * i) / 32.0;
            double x = centerX + Math.cos(angle) * radiusX;
            double z = centerZ + Math.sin(angle) * radiusZ;
            SquaremapProjection.ScreenPoint point = projection.worldToScreen(x, z, controller.cameraCenterX(), controller.cameraCenterZ(), controller.zoom(), worldSettings, viewportWidth, viewportHeight);
            if (previous != null) {
                drawClippedLine(
                        graphics,
                        viewportX + screenPixel(previous.x()),
                        viewportY + screenPixel(previous.y()),
                        viewportX + screenPixel(point.x()),
                        viewportY + screenPixel(point.y()),
                        color,
                        viewportX,
                        viewportY,
                        viewportWidth,
                        viewportHeight
                );
            }
            previous = point;
        }
    }

    /**
     * Joins consecutive points with clipped segments, so an empty or single-point list draws
     * nothing. A polygon closes only because its caller appends the first point again.
     */
    private void renderLineSequence(
            GuiGraphicsExtractor graphics,
            List<SquaremapMarker.MarkerPoint> points,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight,
            int color
    ) {
        SquaremapProjection.ScreenPoint previous = null;
        for (SquaremapMarker.MarkerPoint worldPoint : points) {
            SquaremapProjection.ScreenPoint screen = projection.worldToScreen(worldPoint.x(), worldPoint.z(), controller.cameraCenterX(), controller.cameraCenterZ(), controller.zoom(), worldSettings, viewportWidth, viewportHeight);
            if (previous != null) {
                drawClippedLine(
                        graphics,
                        viewportX + screenPixel(previous.x()),
                        viewportY + screenPixel(previous.y()),
                        viewportX + screenPixel(screen.x()),
                        viewportY + screenPixel(screen.y()),
                        color,
                        viewportX,
                        viewportY,
                        viewportWidth,
                        viewportHeight
                );
            }
            previous = screen;
        }
    }

    /**
     * Clips to the last pixel inside the viewport, viewportX + viewportWidth - 1, before drawing;
     * a null clip means the segment lies wholly outside.
     */
    private void drawClippedLine(
            GuiGraphicsExtractor graphics,
            int x1,
            int y1,
            int x2,
            int y2,
            int color,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        ClippedLine clipped = clipLine(
                x1,
                y1,
                x2,
                y2,
                viewportX,
                viewportY,
                viewportX + viewportWidth - 1,
                viewportY + viewportHeight - 1
        );
        if (clipped == null) {
            return;
        }
        drawLine(graphics, clipped.x1(), clipped.y1(), clipped.x2(), clipped.y2(), color);
    }

    /**
     * Draws a one-pixel line by stepping along the longer axis, with coordinates from integer
     * division, which truncates toward zero. From (0,0) to (4,2) steps is 4 and the pixels are
     * (0,0), (1,0), (2,1), (3,1), (4,2). A zero-length line still draws its single pixel, and no
     * clipping happens here.
     */
    private void drawLine(GuiGraphicsExtractor graphics, int x1, int y1, int x2, int y2, int color) {
        int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
        if (steps == 0) {
            graphics.fill(x1, y1, x1 + 1, y1 + 1, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int x = x1 + ((x2 - x1) * i) / steps;
            int y = y1 + ((y2 - y1) * i) / steps;
            graphics.fill(x, y, x + 1, y + 1, color);
        }
    }

    /**
     * Stacks three triangles from the largest and faintest to the smallest and brightest, all with
     * their tip at the player. At scale 1 the radii are 48, 34 and 20 px, and the overlapping
     * translucent fills make the colour strongest near the player.
     */
    private void drawPlayerDirection(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            float yaw,
            double scale,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        drawPlayerDirectionLayer(
                graphics,
                x,
                y,
                yaw,
                48.0 * scale,
                PLAYER_DIRECTION_OUTER,
                viewportX,
                viewportY,
                viewportWidth,
                viewportHeight
        );
        drawPlayerDirectionLayer(
                graphics,
                x,
                y,
                yaw,
                34.0 * scale,
                PLAYER_DIRECTION_MIDDLE,
                viewportX,
                viewportY,
                viewportWidth,
                viewportHeight
        );
        drawPlayerDirectionLayer(
                graphics,
                x,
                y,
                yaw,
                20.0 * scale,
                PLAYER_DIRECTION_INNER,
                viewportX,
                viewportY,
                viewportWidth,
                viewportHeight
        );
    }

    private void drawPlayerDirectionLayer(
            GuiGraphicsExtractor graphics,
            int x,
            int y,
            float yaw,
            double radius,
            int color,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        // triangleCone gets the yaw, the radius and 27.0; its two returned corners are offsets
        // from the player and are rounded before being added to x and y.
        PlayerDirectionGeometry.Cone cone = PlayerDirectionGeometry.triangleCone(yaw, radius, 27.0);
        fillClippedTriangle(
                graphics,
                x,
                y,
                x + screenPixel(cone.leftX()),
                y + screenPixel(cone.leftY()),
                x + screenPixel(cone.rightX()),
                y + screenPixel(cone.rightY()),
                color,
                viewportX,
                viewportY,
                viewportWidth,
                viewportHeight
        );
    }

    /**
     * Fills a triangle row by row, limited to rows and columns inside the viewport. Each row is
     * sampled at its centre, y + 0.5, and the leftmost and rightmost edge crossings bound the
     * filled span. For (0,0), (10,0), (0,10), row 0 samples 0.5: the flat edge is skipped, the
     * slanted edge crosses at 9.5 and the vertical edge at 0, so columns 0 to 9 are filled.
     */
    private void fillClippedTriangle(
            GuiGraphicsExtractor graphics,
            int x1,
            int y1,
            int x2,
            int y2,
            int x3,
            int y3,
            int color,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        // The row range is the triangle's vertical extent cut to the viewport; when the triangle
        // lies fully above or below it, minY exceeds maxY and the loop does not run.
        int minY = Math.max(viewportY, Math.min(y1, Math.min(y2, y3)));
        int maxY = Math.min(viewportY + viewportHeight - 1, Math.max(y1, Math.max(y2, y3)));
        int viewportMaxX = viewportX + viewportWidth - 1;
        double[] intersections = new double[3];
        // Scanline fill: intersect each row's center with the triangle edges
        for (int scanY = minY; scanY <= maxY; scanY++) {
            double sampleY = scanY + 0.5;
            int count = 0;
            count = appendTriangleIntersection(intersections, count, sampleY, x1, y1, x2, y2);
            count = appendTriangleIntersection(intersections, count, sampleY, x2, y2, x3, y3);
            count = appendTriangleIntersection(intersections, count, sampleY, x3, y3, x1, y1);
            if (count < 2) {
                continue;
            }

            double left = intersections[0];
            double right = intersections[0];
            for (int index = 1; index < count; index++) {
                left = Math.min(left, intersections[index]);
                right = Math.max(right, intersections[index]);
            }
            // Columns are rounded inward to whole pixels and clamped to the viewport; fill's right
            // edge is exclusive, hence fillRight + 1.
            int fillLeft = Math.max(viewportX, (int) Math.ceil(left));
            int fillRight = Math.min(viewportMaxX, (int) Math.floor(right));
            if (fillLeft <= fillRight) {
                graphics.fill(fillLeft, scanY, fillRight + 1, scanY + 1, color);
            }
        }
    }

    /**
     * Adds the x where an edge crosses height sampleY, skipping flat edges. The half-open test,
     * min ≤ sampleY < max, stops a crossing exactly at a shared vertex from counting twice; with
     * half-pixel samples and integer vertices each row gets zero or two crossings.
     */
    private static int appendTriangleIntersection(
            double[] intersections,
            int count,
            double sampleY,
            int x1,
            int y1,
            int x2,
            int y2
    ) {
        if (y1 == y2
                || sampleY < Math.min(y1, y2)
                || sampleY >= Math.max(y1, y2)) {
            return count;
        }

        double progress = (sampleY - y1) / (y2 - y1);
        intersections[count] = x1 + progress * (x2 - x1);
        return count + 1;
    }

    /**
     * Gives a shape a hit box from its projected world bounds, growing each side to at least 8 px
     * so thin or tiny shapes stay clickable. A shape more than 128 px wide or tall gets none, so a
     * 100 by 200 px box returns null while a 120 by 120 px box is kept.
     */
    private HitTarget boundsTarget(
            MarkerLayer layer,
            SquaremapMarker marker,
            MapScreenController controller,
            SquaremapProjection projection,
            SquaremapWorldSettings worldSettings,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        var bounds = marker.bounds();
        SquaremapProjection.ScreenPoint min = projection.worldToScreen(bounds.minX(), bounds.minZ(), controller.cameraCenterX(), controller.cameraCenterZ(), controller.zoom(), worldSettings, viewportWidth, viewportHeight);
        SquaremapProjection.ScreenPoint max = projection.worldToScreen(bounds.maxX(), bounds.maxZ(), controller.cameraCenterX(), controller.cameraCenterZ(), controller.zoom(), worldSettings, viewportWidth, viewportHeight);
        int x1 = viewportX + screenPixel(Math.min(min.x(), max.x()));
        int y1 = viewportY + screenPixel(Math.min(min.y(), max.y()));
        int x2 = viewportX + screenPixel(Math.max(min.x(), max.x()));
        int y2 = viewportY + screenPixel(Math.max(min.y(), max.y()));
        if (!intersectsViewport(x1, y1, x2, y2, viewportX, viewportY, viewportWidth, viewportHeight)) {
            return null;
        }
        int width = Math.max(8, x2 - x1);
        int height = Math.max(8, y2 - y1);
        long area = (long) width * height;
        // Large shapes get no hit target so they don't swallow clicks on the map
        if (width > 128 || height > 128 || area > 16384L) {
            return null;
        }
        return new HitTarget(x1, y1, width, height, new MapScreenController.SelectedMarker.MarkerSelection(layer, marker));
    }

    /**
     * Places labels greedily in descending priority, each taking its first spot that overlaps no
     * label placed before it. The stream sort is stable, so labels with equal priority keep the
     * order they were requested in. The result is in placement order, highest priority first.
     */
    private List<ResolvedLabelRequest> resolveLabels(
            Font font,
            List<LabelRequest> requests,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        List<PlacedLabel> occupied = new ArrayList<>();
        List<ResolvedLabelRequest> resolved = new ArrayList<>();
        requests.stream()
                .sorted((left, right) -> Integer.compare(right.priority(), left.priority()))
                .forEach(request -> resolveLabelChip(
                        font,
                        request,
                        viewportX,
                        viewportY,
                        viewportWidth,
                        viewportHeight,
                        occupied,
                        resolved
                ));
        return resolved;
    }

    /**
     * The box is the text width plus 4 px padding per side and 12 px tall, so 40 px of text makes
     * a 48 by 12 box. Null or blank text is dropped, and so is a request whose spots all collide,
     * unless allowOverlap forces it onto its first spot. A forced box is still added to occupied,
     * so later labels avoid it.
     */
    private void resolveLabelChip(
            Font font,
            LabelRequest request,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight,
            List<PlacedLabel> occupied,
            List<ResolvedLabelRequest> resolvedRequests
    ) {
        if (request.text() == null || request.text().isBlank()) {
            return;
        }

        int textWidth = font.width(request.text());
        int boxWidth = textWidth + 8;
        int boxHeight = 12;
        ResolvedLabel resolved = firstAvailablePlacement(request.placements(), boxWidth, boxHeight, viewportX, viewportY, viewportWidth, viewportHeight, occupied);
        if (resolved == null && request.allowOverlap()) {
            resolved = forceResolveLabel(font, request, viewportX, viewportY, viewportWidth, viewportHeight);
        }
        if (resolved == null) {
            return;
        }

        PlacedLabel candidate = resolved.label();
        occupied.add(candidate);
        resolvedRequests.add(new ResolvedLabelRequest(request, resolved));
    }

    /**
     * Walks backwards, from the lowest priority to the highest, so the higher-priority connectors
     * are drawn last and end up on top.
     */
    private void renderLabelConnectors(GuiGraphicsExtractor graphics, List<ResolvedLabelRequest> resolvedLabels) {
        for (int index = resolvedLabels.size() - 1; index >= 0; index--) {
            ResolvedLabelRequest resolvedLabel = resolvedLabels.get(index);
            drawLabelConnector(graphics, resolvedLabel.request(), resolvedLabel.resolved());
        }
    }

    /**
     * Same backward order as the connectors, so the highest-priority box is drawn last and covers
     * any box overlapping it, such as a forced one.
     */
    private void renderResolvedLabels(GuiGraphicsExtractor graphics, Font font, List<ResolvedLabelRequest> resolvedLabels) {
        for (int index = resolvedLabels.size() - 1; index >= 0; index--) {
            ResolvedLabelRequest resolvedLabel = resolvedLabels.get(index);
            LabelRequest request = resolvedLabel.request();
            PlacedLabel candidate = resolvedLabel.resolved().label();
            drawLabelBox(graphics, font, request, candidate, false);
        }
    }

    /**
     * Tries the spots in order and returns the first that, once pushed inside the viewport,
     * overlaps no occupied box; null when all collide. LEFT anchors put the box's left edge on the
     * spot, RIGHT its right edge, CENTER its middle. Clamping keeps a 2 px margin: a 48 by 12 box
     * in a 200 by 100 viewport at (0,0) has x held to 2..150 and y to 2..86.
     */
    private ResolvedLabel firstAvailablePlacement(
            List<LabelPlacement> placements,
            int boxWidth,
            int boxHeight,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight,
            List<PlacedLabel> occupied
    ) {
        for (int index = 0; index < placements.size(); index++) {
            LabelPlacement placement = placements.get(index);
            int rawX = switch (placement.anchor()) {
                case TOP_LEFT, MIDDLE_LEFT, BOTTOM_LEFT -> placement.x();
                case TOP_CENTER, BOTTOM_CENTER -> placement.x() - boxWidth / 2;
                case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> placement.x() - boxWidth;
            };
            // Vertically, TOP anchors and BOTTOM_CENTER use the spot as the box's top edge, MIDDLE
            // anchors centre the box on it, and BOTTOM_LEFT and BOTTOM_RIGHT end the box there.
            int rawY = switch (placement.anchor()) {
                case TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_CENTER -> placement.y();
                case MIDDLE_LEFT, MIDDLE_RIGHT -> placement.y() - boxHeight / 2;
                case BOTTOM_LEFT, BOTTOM_RIGHT -> placement.y() - boxHeight;
            };
            int clampedX = Math.max(viewportX + 2, Math.min(rawX, viewportX + viewportWidth - boxWidth - 2));
            int clampedY = Math.max(viewportY + 2, Math.min(rawY, viewportY + viewportHeight - boxHeight - 2));
            PlacedLabel candidate = new PlacedLabel(clampedX, clampedY, boxWidth, boxHeight);

            boolean intersects = false;
            for (PlacedLabel existing : occupied) {
                if (candidate.intersects(existing)) {
                    intersects = true;
                    break;
                }
            }
            if (!intersects) {
                return new ResolvedLabel(candidate, placement, index);
            }
        }
        return null;
    }

    /**
     * Runs a line from the labelled point to a box edge picked by the anchor: horizontally the
     * left edge, middle or right edge; vertically the bottom edge for TOP anchors, the middle for
     * MIDDLE and the top edge for BOTTOM anchors. connectorEndX and connectorEndY follow the same
     * rule.
     */
    private void drawLabelConnector(GuiGraphicsExtractor graphics, LabelRequest request, ResolvedLabel resolved) {
        PlacedLabel label = resolved.label();
        LabelPlacement placement = resolved.placement();
        int startX = request.originX();
        int startY = request.originY();
        int endX = switch (placement.anchor()) {
            case TOP_LEFT, MIDDLE_LEFT, BOTTOM_LEFT -> label.x();
            case TOP_CENTER, BOTTOM_CENTER -> label.x() + label.width() / 2;
            case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> label.x() + label.width();
        };
        int endY = switch (placement.anchor()) {
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> label.y() + label.height();
            case MIDDLE_LEFT, MIDDLE_RIGHT -> label.y() + label.height() / 2;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> label.y();
        };
        // The third pass is opaque and covers the first, leaving the translucent line one pixel
        // lower visible as a shadow under the pale line.
        drawLine(graphics, startX, startY, endX, endY, 0xCC0F172A);
        drawLine(graphics, startX, startY + 1, endX, endY + 1, 0x660F172A);
        drawLine(graphics, startX, startY, endX, endY, 0xFFD6E2F3);
    }

    /**
     * Repeats the style switch from renderIcon using the recorded flags; its colours and arguments
     * must match there for the replayed icon to look the same.
     */
    private void replayIconDraws(GuiGraphicsExtractor graphics, List<IconDrawRequest> iconDrawRequests) {
        for (IconDrawRequest request : iconDrawRequests) {
            switch (request.style()) {
                case OFFICIAL -> drawRegisteredIcon(graphics, request.icon(), request.left(), request.top(), request.width(), request.height(), 0xFF8ECAE6, false, 0);
                case POI -> drawRegisteredIcon(graphics, request.icon(), request.left(), request.top(), request.width(), request.height(), 0xFFCBD5E1, true, request.endPortal() ? 0xCC9F7AEA : 0);
                case SHOP -> drawBundledIcon(graphics, SHOP_CHEST_TEXTURE, request.left(), request.top(), request.width(), request.height());
                case CASINO -> drawBundledIcon(graphics, CASINO_TEXTURE, request.left(), request.top(), request.width(), request.height());
                case CITY -> drawCityIcon(graphics, request.left(), request.top(), request.width(), request.height(), request.highlighted());
            }
        }
    }

    /**
     * Draws each player in three layers: an elytra behind, then the head exactly as render draws
     * it, then any other activity icon in front.
     */
    private void replayPlayerDraws(GuiGraphicsExtractor graphics, Font font, List<PlayerDrawRequest> playerDrawRequests) {
        for (PlayerDrawRequest request : playerDrawRequests) {
            drawPlayerActivityIcon(graphics, request, true);
            if (request.headTexture() != null) {
                graphics.fill(request.x() - 7, request.y() - 7, request.x() + 7, request.y() + 7, PLAYER_HEAD_SHADOW);
                graphics.blit(request.headTexture(), request.x() - 5, request.y() - 5, request.x() + 5, request.y() + 5, 0.0f, 1.0f, 0.0f, 1.0f);
                graphics.outline(request.x() - 6, request.y() - 6, 12, 12, PLAYER_HEAD_OUTER_BORDER);
                graphics.outline(request.x() - 5, request.y() - 5, 10, 10, PLAYER_HEAD_INNER_BORDER);
            } else {
                graphics.fill(request.x() - 5, request.y() - 5, request.x() + 5, request.y() + 5, PLAYER_HEAD_SHADOW);
                graphics.fill(request.x() - 3, request.y() - 3, request.x() + 3, request.y() + 3, 0xFFFFD166);
                graphics.outline(request.x() - 4, request.y() - 4, 8, 8, PLAYER_HEAD_OUTER_BORDER);
            }
            drawPlayerActivityIcon(graphics, request, false);
        }
    }

    // Elytra is drawn behind the head, every other activity in front of it
    private void drawPlayerActivityIcon(GuiGraphicsExtractor graphics, PlayerDrawRequest request, boolean behindHead) {
        // The elytra passes only when behindHead is true and every other activity only when it is
        // false, so each activity icon is drawn in exactly one of the two calls.
        if (request.activity() == null || behindHead != (request.activity() == PlayerActivity.ELYTRA)) {
            return;
        }

        Identifier texture = switch (request.activity()) {
            case ELYTRA -> ELYTRA_ACTIVITY_TEXTURE;
            case MINECART -> MINECART_ACTIVITY_TEXTURE;
            case BOAT -> BOAT_ACTIVITY_TEXTURE;
            case RIDING -> RIDING_ACTIVITY_TEXTURE;
        };
        // Sizes and anchors: the elytra is 30 by 18 centred on the head, the minecart and boat are
        // 20 by 16 starting 3 px above the centre, and the saddle is 17 by 17 starting 1 px above
        // it.
        IconDimensions size = switch (request.activity()) {
            case ELYTRA -> new IconDimensions(30, 18, 15, 9);
            case MINECART, BOAT -> new IconDimensions(20, 16, 10, 3);
            case RIDING -> new IconDimensions(17, 17, 8, 1);
        };
        int left = request.x() - size.anchorX();
        int top = request.y() - size.anchorY();
        graphics.blit(texture, left, top, left + size.width(), top + size.height(), 0.0f, 1.0f, 0.0f, 1.0f);
    }

    /**
     * Hover order: label boxes first, in placement order so the higher priority wins; then
     * players; then every other target. Hit targets are scanned from the end, so later entries
     * such as the deferred cities win over earlier markers. Edges count as inside, so a 48 px wide
     * box covers 49 columns.
     */
    private MapScreenController.SelectedMarker findHoveredSelection(
            int mouseX,
            int mouseY,
            List<HitTarget> hits,
            List<ResolvedLabelRequest> resolvedLabels
    ) {
        for (int index = 0; index < resolvedLabels.size(); index++) {
            ResolvedLabelRequest request = resolvedLabels.get(index);
            PlacedLabel label = request.resolved().label();
            if (mouseX >= label.x() && mouseX <= label.x() + label.width()
                    && mouseY >= label.y() && mouseY <= label.y() + label.height()) {
                return request.request().payload();
            }
        }

        for (int index = hits.size() - 1; index >= 0; index--) {
            HitTarget target = hits.get(index);
            if (target.payload() instanceof MapScreenController.SelectedMarker.PlayerSelection && target.contains(mouseX, mouseY)) {
                return target.payload();
            }
        }
        for (int index = hits.size() - 1; index >= 0; index--) {
            HitTarget target = hits.get(index);
            if (!(target.payload() instanceof MapScreenController.SelectedMarker.PlayerSelection) && target.contains(mouseX, mouseY)) {
                return target.payload();
            }
        }
        return null;
    }

    /**
     * Redraws the hovered item above everything: its icon or head with a glow, then its label with
     * a bright connector. Items with no label request at all, such as spawn and end portal
     * markers, get only the glow.
     */
    private void renderFocusedOverlay(
            GuiGraphicsExtractor graphics,
            Font font,
            MapScreenController.SelectedMarker hovered,
            LabelRequest hoverLabel,
            List<IconDrawRequest> iconDrawRequests,
            List<PlayerDrawRequest> playerDrawRequests,
            List<ResolvedLabelRequest> resolvedLabels,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        if (hovered == null) {
            return;
        }

        // Requests are matched to the hovered selection by equals, and only the first match is
        // redrawn.
        for (IconDrawRequest request : iconDrawRequests) {
            if (request.payload().equals(hovered)) {
                drawFocusedIcon(graphics, request);
                break;
            }
        }

        for (PlayerDrawRequest request : playerDrawRequests) {
            if (request.payload().equals(hovered)) {
                drawFocusedPlayer(graphics, font, request);
                break;
            }
        }

        // A placed label is preferred so the focused label stays where it already was; the hover
        // label is used only when nothing was placed, and is then forced onto its first spot.
        LabelRequest labelToDraw = hoverLabel;
        ResolvedLabel focusedLabel = null;
        for (ResolvedLabelRequest resolvedLabel : resolvedLabels) {
            if (resolvedLabel.request().payload().equals(hovered)) {
                labelToDraw = resolvedLabel.request();
                focusedLabel = resolvedLabel.resolved();
                break;
            }
        }

        if (labelToDraw == null) {
            return;
        }
        if (focusedLabel == null) {
            focusedLabel = forceResolveLabel(font, labelToDraw, viewportX, viewportY, viewportWidth, viewportHeight);
            if (focusedLabel == null) {
                return;
            }
        }

        drawFocusedConnector(graphics, labelToDraw, focusedLabel);
        drawLabelBox(graphics, font, labelToDraw, focusedLabel.label(), true);
    }

    // Places the label at its first placement, ignoring overlaps with other labels
    private ResolvedLabel forceResolveLabel(
            Font font,
            LabelRequest request,
            int viewportX,
            int viewportY,
            int viewportWidth,
            int viewportHeight
    ) {
        // Builds the same box as resolveLabelChip at the first spot, clamped into the viewport but
        // with no overlap test. Returns null for null or blank text and for an empty spot list.
        if (request.text() == null || request.text().isBlank()) {
            return null;
        }

        int textWidth = font.width(request.text());
        int boxWidth = textWidth + 8;
        int boxHeight = 12;
        // The loop returns in its first pass, so the final return is reached only when there are
        // no spots.
        for (int index = 0; index < request.placements().size(); index++) {
            LabelPlacement placement = request.placements().get(index);
            int rawX = switch (placement.anchor()) {
                case TOP_LEFT, MIDDLE_LEFT, BOTTOM_LEFT -> placement.x();
                case TOP_CENTER, BOTTOM_CENTER -> placement.x() - boxWidth / 2;
                case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> placement.x() - boxWidth;
            };
            int rawY = switch (placement.anchor()) {
                case TOP_LEFT, TOP_CENTER, TOP_RIGHT, BOTTOM_CENTER -> placement.y();
                case MIDDLE_LEFT, MIDDLE_RIGHT -> placement.y() - boxHeight / 2;
                case BOTTOM_LEFT, BOTTOM_RIGHT -> placement.y() - boxHeight;
            };
            int clampedX = Math.max(viewportX + 2, Math.min(rawX, viewportX + viewportWidth - boxWidth - 2));
            int clampedY = Math.max(viewportY + 2, Math.min(rawY, viewportY + viewportHeight - boxHeight - 2));
            return new ResolvedLabel(new PlacedLabel(clampedX, clampedY, boxWidth, boxHeight), placement, index);
        }
        return null;
    }

    /**
     * The glow colour follows the style and matches the label border colours for shops, casinos
     * and cities. A dark halo 3 px around the icon and a glow ring 2 px out come first, then the
     * icon again; registered icons also take the glow as their accent ring, while end portals keep
     * their violet one. City icons are drawn highlighted whenever focused.
     */
    private void drawFocusedIcon(GuiGraphicsExtractor graphics, IconDrawRequest request) {
        int glowColor = switch (request.style()) {
            case OFFICIAL, POI -> 0xCC93C5FD;
            case SHOP -> SHOP_LABEL_BORDER;
            case CASINO -> CASINO_LABEL_BORDER;
            case CITY -> request.highlighted() ? 0xCCFBBF24 : CITY_LABEL_BORDER;
        };
        // The halo is drawn before the icon so it only darkens the surroundings of the redrawn
        // icon.
        graphics.fill(request.left() - 3, request.top() - 3, request.left() + request.width() + 3, request.top() + request.height() + 3, 0x7A0F172A);
        graphics.outline(request.left() - 2, request.top() - 2, request.width() + 4, request.height() + 4, glowColor);
        switch (request.style()) {
            case OFFICIAL -> drawRegisteredIcon(graphics, request.icon(), request.left(), request.top(), request.width(), request.height(), 0xFF8ECAE6, false, glowColor);
            case POI -> drawRegisteredIcon(graphics, request.icon(), request.left(), request.top(), request.width(), request.height(), 0xFFCBD5E1, true, request.endPortal() ? 0xCC9F7AEA : glowColor);
            case SHOP -> drawBundledIcon(graphics, SHOP_CHEST_TEXTURE, request.left(), request.top(), request.width(), request.height());
            case CASINO -> drawBundledIcon(graphics, CASINO_TEXTURE, request.left(), request.top(), request.width(), request.height());
            case CITY -> drawCityIcon(graphics, request.left(), request.top(), request.width(), request.height(), true);
        }
    }

    /**
     * Like the normal head draw but with an 18 px halo and two extra outer rings, and the fallback
     * square grows from 6 to 8 px.
     */
    private void drawFocusedPlayer(GuiGraphicsExtractor graphics, Font font, PlayerDrawRequest request) {
        drawPlayerActivityIcon(graphics, request, true);
        graphics.fill(request.x() - 9, request.y() - 9, request.x() + 9, request.y() + 9, 0x7A0F172A);
        if (request.headTexture() != null) {
            graphics.blit(request.headTexture(), request.x() - 5, request.y() - 5, request.x() + 5, request.y() + 5, 0.0f, 1.0f, 0.0f, 1.0f);
        } else {
            graphics.fill(request.x() - 4, request.y() - 4, request.x() + 4, request.y() + 4, 0xFFFFD166);
        }
        graphics.outline(request.x() - 8, request.y() - 8, 16, 16, 0xFFDBEAFE);
        graphics.outline(request.x() - 7, request.y() - 7, 14, 14, 0xFF60A5FA);
        graphics.outline(request.x() - 6, request.y() - 6, 12, 12, PLAYER_HEAD_OUTER_BORDER);
        graphics.outline(request.x() - 5, request.y() - 5, 10, 10, PLAYER_HEAD_INNER_BORDER);
        drawPlayerActivityIcon(graphics, request, false);
    }

    /**
     * Same three-pass pattern as drawLabelConnector, with brighter colours to mark the focused
     * item.
     */
    private void drawFocusedConnector(GuiGraphicsExtractor graphics, LabelRequest request, ResolvedLabel resolved) {
        drawLine(graphics, request.originX(), request.originY(), connectorEndX(resolved), connectorEndY(resolved), 0xFF0F172A);
        drawLine(graphics, request.originX(), request.originY() + 1, connectorEndX(resolved), connectorEndY(resolved) + 1, 0x8893C5FD);
        drawLine(graphics, request.originX(), request.originY(), connectorEndX(resolved), connectorEndY(resolved), 0xFFFFF0B3);
    }

    /**
     * Fills the box, then for a focused label adds a dark ring and a brighter border one pixel
     * outside it, then draws the normal border.
     */
    private void drawLabelBox(
            GuiGraphicsExtractor graphics,
            Font font,
            LabelRequest request,
            PlacedLabel candidate,
            boolean focused
    ) {
        graphics.fill(candidate.x(), candidate.y(), candidate.x() + candidate.width(), candidate.y() + candidate.height(), request.backgroundColor());
        if (focused) {
            graphics.fill(candidate.x() - 1, candidate.y() - 1, candidate.x() + candidate.width() + 1, candidate.y() + candidate.height() + 1, 0x7A0F172A);
            graphics.outline(candidate.x() - 1, candidate.y() - 1, candidate.width() + 2, candidate.height() + 2, focusBorderColor(request.borderColor()));
        }
        graphics.outline(candidate.x(), candidate.y(), candidate.width(), candidate.height(), request.borderColor());
        // Text is inset 4 px right and 2 px down, matching the 8 px of padding added to the text
        // width and the 12 px box height.
        graphics.text(font, request.text(), candidate.x() + 4, candidate.y() + 2, request.textColor(), true);
    }

    private int connectorEndX(ResolvedLabel resolved) {
        PlacedLabel label = resolved.label();
        return switch (resolved.placement().anchor()) {
            case TOP_LEFT, MIDDLE_LEFT, BOTTOM_LEFT -> label.x();
            case TOP_CENTER, BOTTOM_CENTER -> label.x() + label.width() / 2;
            case TOP_RIGHT, MIDDLE_RIGHT, BOTTOM_RIGHT -> label.x() + label.width();
        };
    }

    private int connectorEndY(ResolvedLabel resolved) {
        PlacedLabel label = resolved.label();
        return switch (resolved.placement().anchor()) {
            case TOP_LEFT, TOP_CENTER, TOP_RIGHT -> label.y() + label.height();
            case MIDDLE_LEFT, MIDDLE_RIGHT -> label.y() + label.height() / 2;
            case BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> label.y();
        };
    }

    /**
     * Maps a normal border colour to its focus colour by value; any border not listed, such as
     * LABEL_BORDER, gets the pale grey default.
     */
    private int focusBorderColor(int borderColor) {
        return switch (borderColor) {
            case CITY_LABEL_BORDER -> 0xFFBAE6FD;
            case SHOP_LABEL_BORDER -> 0xFFFDE68A;
            case CASINO_LABEL_BORDER -> 0xFFF9A8D4;
            case PLAYER_LABEL_BORDER -> 0xFFDBEAFE;
            case CAPITAL_LABEL_BORDER -> 0xFFFFE082;
            default -> 0xFFE2E8F0;
        };
    }

    /**
     * Returns spots in order of preference: cities try above the icon first, other icons try the
     * right side first. Side spots leave 2 px beside the icon; the above spot puts the 12 px box's
     * top 14 px above the icon so it ends 2 px above it, and the below spot starts 2 px under it.
     * The last two spots sit diagonally above the top corners.
     */
    private List<LabelPlacement> markerLabelPlacements(
            MarkerVisualStyle style,
            int x,
            int y,
            int left,
            int top,
            int width,
            int height
    ) {
        if (style == MarkerVisualStyle.CITY) {
            return List.of(
                    new LabelPlacement(x, top - 14, LabelAnchor.TOP_CENTER),
                    new LabelPlacement(left + width + 2, y, LabelAnchor.MIDDLE_LEFT),
                    new LabelPlacement(left - 2, y, LabelAnchor.MIDDLE_RIGHT),
                    new LabelPlacement(x, top + height + 2, LabelAnchor.BOTTOM_CENTER),
                    new LabelPlacement(left + width + 1, top - 2, LabelAnchor.BOTTOM_LEFT),
                    new LabelPlacement(left - 1, top - 2, LabelAnchor.BOTTOM_RIGHT)
            );
        }

        return List.of(
                new LabelPlacement(left + width + 2, y, LabelAnchor.MIDDLE_LEFT),
                new LabelPlacement(left - 2, y, LabelAnchor.MIDDLE_RIGHT),
                new LabelPlacement(x, top - 14, LabelAnchor.TOP_CENTER),
                new LabelPlacement(x, top + height + 2, LabelAnchor.BOTTOM_CENTER),
                new LabelPlacement(left + width + 1, top - 2, LabelAnchor.BOTTOM_LEFT),
                new LabelPlacement(left - 1, top - 2, LabelAnchor.BOTTOM_RIGHT)
        );
    }

    private List<LabelPlacement> playerLabelPlacements(int x, int y, PlayerActivity activity) {
        // Margins grow with the activity icon beside the head. 8 clears the 12 px head frame, 12
        // clears the minecart, boat and saddle, and 18 clears the 30 px wide elytra. The bottom
        // placement moves to y + 19 because activity icons reach down to y + 16. The top placement
        // is the box's top edge, so the 12 px box ends at y - 10, or y - 14 above the elytra.
        int horizontalMargin = activity == PlayerActivity.ELYTRA ? 18 : activity == null ? 8 : 12;
        // For the head alone, the top spot is 22 px up; an elytra lifts it to 26 px because its
        // wings reach 9 px above the centre.
        int top = activity == PlayerActivity.ELYTRA ? y - 26 : y - 22;
        // Without an activity the below spot starts 10 px under the centre, just clear of the 12
        // px head frame.
        int bottom = activity == null ? y + 10 : y + 19;
        // The diagonal spots end their boxes 5 px above the head centre, to either side.
        return List.of(
                new LabelPlacement(x + horizontalMargin, y, LabelAnchor.MIDDLE_LEFT),
                new LabelPlacement(x - horizontalMargin, y, LabelAnchor.MIDDLE_RIGHT),
                new LabelPlacement(x, top, LabelAnchor.TOP_CENTER),
                new LabelPlacement(x, bottom, LabelAnchor.BOTTOM_CENTER),
                new LabelPlacement(x + horizontalMargin, y - 5, LabelAnchor.BOTTOM_LEFT),
                new LabelPlacement(x - horizontalMargin, y - 5, LabelAnchor.BOTTOM_RIGHT)
        );
    }

    /**
     * Draws a placeholder: a filled square with an outline and a plus sign whose bars are 2 px
     * thick and inset 3 px from the edges; an 18 px badge gets its vertical bar in columns 8 and
     * 9.
     */
    private void drawFallbackBadge(GuiGraphicsExtractor graphics, int left, int top, int width, int height, int fillColor, int accentColor) {
        graphics.fill(left, top, left + width, top + height, fillColor);
        graphics.outline(left, top, width, height, accentColor);
        graphics.fill(left + width / 2 - 1, top + 3, left + width / 2 + 1, top + height - 3, accentColor);
        graphics.fill(left + 3, top + height / 2 - 1, left + width - 3, top + height / 2 + 1, accentColor);
    }

    /**
     * Bundled textures share the shadow backdrop with registered icons but have no fallback, since
     * the texture id is fixed.
     */
    private void drawBundledIcon(GuiGraphicsExtractor graphics, Identifier texture, int left, int top, int width, int height) {
        drawMarkerIconShadow(graphics, left, top, width, height);
        graphics.blit(texture, left, top, left + width, top + height, 0.0f, 1.0f, 0.0f, 1.0f);
    }

    /**
     * Draws a small skyline: a dark square with an orange border, then light walls. For an 18 px
     * icon the base spans columns 3 to 14 and rows 12 to 14, towers stand in columns 4 to 6, 7 to
     * 10 and 11 to 13, and a dark door fills columns 8 and 9 of the base. highlighted brightens
     * the border and adds an outer ring.
     */
    private void drawCityIcon(GuiGraphicsExtractor graphics, int left, int top, int width, int height, boolean highlighted) {
        drawMarkerIconShadow(graphics, left, top, width, height);
        int sky = 0xFF0F3D5E;
        int wall = 0xFFE2E8F0;
        int accent = highlighted ? 0xFFFBBF24 : 0xFFF59E0B;
        int shadow = 0xFF082032;
        graphics.fill(left + 1, top + 1, left + width - 1, top + height - 1, sky);
        graphics.outline(left, top, width, height, accent);
        if (highlighted) {
            graphics.outline(left - 1, top - 1, width + 2, height + 2, 0xCCF59E0B);
        }
        graphics.fill(left + 3, top + height - 6, left + width - 3, top + height - 3, wall);
        graphics.fill(left + 4, top + 5, left + 7, top + height - 6, wall);
        graphics.fill(left + width / 2 - 2, top + 3, left + width / 2 + 2, top + height - 6, wall);
        graphics.fill(left + width - 7, top + 5, left + width - 4, top + height - 6, wall);
        graphics.fill(left + width / 2 - 1, top + height - 6, left + width / 2 + 1, top + height - 3, shadow);
    }

    /**
     * Shared backdrop: a faint shadow reaching 3 px right and 4 px below the icon, a dark plate 2
     * px around it and a grey-blue outline on the plate.
     */
    private void drawMarkerIconShadow(GuiGraphicsExtractor graphics, int left, int top, int width, int height) {
        graphics.fill(left - 2, top, left + width + 3, top + height + 4, 0x55000000);
        graphics.fill(left - 2, top - 2, left + width + 2, top + height + 2, 0xC40B1220);
        graphics.outline(left - 2, top - 2, width + 4, height + 4, 0xB8667892);
    }

    /**
     * Decides an icon's look by layer id. Economy shop markers are SHOP. Custom markers match
     * their normalized icon name against the listed keywords, falling back to casino or shop
     * wording in the label and else POI. User markers go through an ordered chain: capital label,
     * then a missing or underscore-ended icon, both CITY; then label wording for casino, shop and
     * point of interest; last the family index, with OFFICIAL when there is no family. Every other
     * layer, spawn included, is OFFICIAL.
     */
    private MarkerVisualStyle classifyStyle(IconFamilyIndex familyIndex, MarkerLayer layer, IconMarker icon) {
        if ("agonia_atlas_economy_shops".equals(layer.id())) {
            return MarkerVisualStyle.SHOP;
        }

        if ("agonia_atlas_custom_markers".equals(layer.id())) {
            return switch (MarkerSearch.normalize(icon.icon())) {
                case "city", "stad" -> MarkerVisualStyle.CITY;
                case "shop", "company", "butik", "foretag" -> MarkerVisualStyle.SHOP;
                case "casino", "kasino" -> MarkerVisualStyle.CASINO;
                case "portal", "landmark", "poi", "ovrigt" -> MarkerVisualStyle.POI;
                default -> MarkerClassifier.isCasinoLabel(icon.label())
                        ? MarkerVisualStyle.CASINO
                        : MarkerClassifier.isCommercialLabel(icon.label()) ? MarkerVisualStyle.SHOP : MarkerVisualStyle.POI;
            };
        }

        if (USER_MARKER_LAYER_ID.equals(layer.id())) {
            // The capital test runs first so a capital is a city whatever its icon or label
            // wording would say.
            if (isCapitalCity(icon)) {
                return MarkerVisualStyle.CITY;
            }
            if (icon.icon() == null || icon.icon().isBlank() || icon.icon().endsWith("_")) {
                return MarkerVisualStyle.CITY;
            }
            if (MarkerClassifier.isCasinoLabel(icon.label())) {
                return MarkerVisualStyle.CASINO;
            }
            if (MarkerClassifier.isCommercialLabel(icon.label())) {
                return MarkerVisualStyle.SHOP;
            }
            if (MarkerClassifier.isPointOfInterestLabel(icon.label())) {
                return MarkerVisualStyle.POI;
            }
            // Reached only when the label says nothing; a null from the index means the icon had
            // no metadata when the index was built.
            MarkerVisualStyle inferred = familyIndex.styleFor(icon.icon());
            return inferred == null ? MarkerVisualStyle.OFFICIAL : inferred;
        }

        if (SPAWN_LAYER_ID.equals(layer.id())) {
            return MarkerVisualStyle.OFFICIAL;
        }

        return MarkerVisualStyle.OFFICIAL;
    }

    /**
     * Maps an icon to the toggle group that controls it: CITY, SHOP for shops and casinos, or
     * OTHER. Spawn markers are OTHER before anything else. For custom markers the category follows
     * the style directly; on other layers CITY, SHOP, CASINO and POI map the same way, and only
     * OFFICIAL icons go on to the checks below.
     */
    private MarkerCategory classifyCategory(
            IconFamilyIndex familyIndex,
            MarkerLayer layer,
            IconMarker icon,
            MarkerVisualStyle style
    ) {
        if (SPAWN_LAYER_ID.equals(layer.id())) {
            return MarkerCategory.OTHER;
        }

        if ("agonia_atlas_custom_markers".equals(layer.id())) {
            return switch (style) {
                case CITY -> MarkerCategory.CITY;
                case SHOP, CASINO -> MarkerCategory.SHOP;
                case POI, OFFICIAL -> MarkerCategory.OTHER;
            };
        }

        if (style == MarkerVisualStyle.CITY) {
            return MarkerCategory.CITY;
        }
        if (style == MarkerVisualStyle.SHOP || style == MarkerVisualStyle.CASINO) {
            return MarkerCategory.SHOP;
        }
        if (style == MarkerVisualStyle.POI) {
            return MarkerCategory.OTHER;
        }

        // An OFFICIAL user marker with a portal or point-of-interest label is OTHER; otherwise it
        // is CITY when its family style is CITY and SHOP in the other cases. OFFICIAL icons on any
        // other layer are OTHER.
        if (USER_MARKER_LAYER_ID.equals(layer.id())) {
            if (icon.icon() == null || icon.icon().isBlank() || icon.icon().endsWith("_")) {
                return MarkerCategory.CITY;
            }
            if (MarkerClassifier.isEndPortalLabel(icon.label())) {
                return MarkerCategory.OTHER;
            }
            if (MarkerClassifier.isPointOfInterestLabel(icon.label())) {
                return MarkerCategory.OTHER;
            }
            MarkerVisualStyle inferred = familyIndex.styleFor(icon.icon());
            if (inferred == MarkerVisualStyle.CITY) {
                return MarkerCategory.CITY;
            }
            if (inferred == MarkerVisualStyle.POI || inferred == MarkerVisualStyle.OFFICIAL) {
                return MarkerCategory.SHOP;
            }
            return MarkerCategory.SHOP;
        }

        return MarkerCategory.OTHER;
    }

    /**
     * Registered icons scale from their source size into a size range; shop, casino and city icons
     * are fixed 18 px squares anchored at their centre.
     */
    private IconDimensions dimensionsFor(IconMarker icon, MarkerVisualStyle style) {
        return switch (style) {
            case OFFICIAL -> scaledRegisteredDimensions(icon, 16, 12);
            case POI -> scaledRegisteredDimensions(icon, 18, 12);
            case SHOP -> new IconDimensions(18, 18, 9, 9);
            case CASINO -> new IconDimensions(18, 18, 9, 9);
            case CITY -> new IconDimensions(18, 18, 9, 9);
        };
    }

    /**
     * Both zoom thresholds are clamped to minZoom so worlds with few levels still show these
     * icons; with minZoom 0 and maxZoom 1, shops appear from zoom 0.
     */
    private int shopVisibilityZoom(SquaremapWorldSettings worldSettings) {
        return Math.max(worldSettings.minZoom(), worldSettings.maxZoom() - 2);
    }

    private int poiVisibilityZoom(SquaremapWorldSettings worldSettings) {
        return Math.max(worldSettings.minZoom(), worldSettings.maxZoom() - 1);
    }

    /**
     * Decides whether an unselected icon's label joins placement. Spawn and end portal markers
     * never do, city labels do at every zoom, and the other styles only at the maximum zoom.
     * Labels left out here still appear on hover.
     */
    private boolean shouldShowMarkerLabel(
            MarkerLayer layer,
            MapScreenController controller,
            SquaremapWorldSettings worldSettings,
            IconMarker icon,
            MarkerVisualStyle style
    ) {
        if (SPAWN_LAYER_ID.equals(layer.id())) {
            return false;
        }
        if (MarkerClassifier.isEndPortalLabel(icon.label())) {
            return false;
        }
        return switch (style) {
            case OFFICIAL -> controller.zoom() >= worldSettings.maxZoom();
            case POI -> controller.zoom() >= worldSettings.maxZoom();
            case SHOP, CASINO -> controller.zoom() >= worldSettings.maxZoom();
            case CITY -> true;
        };
    }

    /**
     * A name is placed when names are set to always show, when the player is selected or followed,
     * or from one level below the maximum zoom, but never requiring less than minZoom.
     */
    private boolean shouldShowPlayerLabel(
            MapScreenController controller,
            SquaremapWorldSettings worldSettings,
            SquaremapPlayerSnapshot player
    ) {
        return controller.playerNamesAlwaysVisible()
                || isSelectedPlayer(controller, player)
                || isFollowedPlayer(controller, player)
                || controller.zoom() >= Math.max(worldSettings.minZoom(), worldSettings.maxZoom() - 1);
    }

    private static String playerLabelText(SquaremapPlayerSnapshot player) {
        return "@" + player.name();
    }

    /**
     * Placement order by priority: selected labels 100, current capital 50, other capitals 40,
     * cities 30, POI 20, official 18, casinos 12, shops 10, with players at 35 or 15. Higher
     * values are placed first and take contested spots.
     */
    private int labelPriority(IconMarker icon, MarkerVisualStyle style) {
        return switch (style) {
            case OFFICIAL -> 18;
            case POI -> 20;
            case SHOP -> 10;
            case CASINO -> 12;
            case CITY -> isCurrentCapital(icon) ? 50 : isCapitalCity(icon) ? 40 : 30;
        };
    }

    private static boolean isSpecialSettlement(IconMarker icon) {
        return icon.icon() != null && !icon.icon().isBlank() && !icon.icon().endsWith("_");
    }

    /**
     * Both capital checks compare normalized labels, so CAPITAL_CITY_NAMES must hold names already
     * in that form.
     */
    private static boolean isCapitalCity(IconMarker icon) {
        return CAPITAL_CITY_NAMES.contains(MarkerSearch.normalize(icon.label()));
    }

    private static boolean isCurrentCapital(IconMarker icon) {
        return CURRENT_CAPITAL_NAME.equals(MarkerSearch.normalize(icon.label()));
    }

    /**
     * True only for a player selection with the same uuid; any other selection type fails the
     * instanceof test.
     */
    private static boolean isSelectedPlayer(MapScreenController controller, SquaremapPlayerSnapshot player) {
        return controller.selectedMarker() instanceof MapScreenController.SelectedMarker.PlayerSelection selection
                && selection.player().uuid().equals(player.uuid());
    }

    /**
     * With player.uuid() on the left, a null followed uuid gives false, as equals returns false
     * for null.
     */
    private static boolean isFollowedPlayer(MapScreenController controller, SquaremapPlayerSnapshot player) {
        return player.uuid().equals(controller.followedPlayerUuid());
    }

    /**
     * Builds an icon's label request, or null for spawn and end portal markers. Border colour
     * follows the style, and the current capital gets its own border and background. Marker labels
     * are never forced onto an occupied spot.
     */
    private LabelRequest buildMarkerLabelRequest(
            MapScreenController.SelectedMarker payload,
            MarkerLayer layer,
            IconMarker icon,
            MarkerVisualStyle style,
            int x,
            int y,
            int left,
            int top,
            int width,
            int height
    ) {
        if (SPAWN_LAYER_ID.equals(layer.id()) || MarkerClassifier.isEndPortalLabel(icon.label())) {
            return null;
        }
        int labelBorder = switch (style) {
            case OFFICIAL, POI -> LABEL_BORDER;
            case SHOP -> SHOP_LABEL_BORDER;
            case CASINO -> CASINO_LABEL_BORDER;
            case CITY -> isCurrentCapital(icon) ? CAPITAL_LABEL_BORDER : CITY_LABEL_BORDER;
        };
        int labelBackground = (style == MarkerVisualStyle.CITY && isCurrentCapital(icon)) ? CAPITAL_LABEL_BG : LABEL_BG;
        return new LabelRequest(
                payload,
                icon.label(),
                markerLabelPlacements(style, x, y, left, top, width, height),
                x,
                y,
                0xFFFFFFFF,
                labelBackground,
                labelBorder,
                labelPriority(icon, style),
                false
        );
    }

    /**
     * Fits a registered icon's source size between minDimension and maxDimension. The scale
     * shrinks it so neither side exceeds the maximum, is raised so the longer side reaches the
     * minimum, and is capped at 1. A 32 px square with 16 and 12 gets scale 0.5 and 16 by 16; a 64
     * by 16 icon gets 0.25, 16 wide and 4 tall, lifted to 12. An 8 px square keeps scale 1 and is
     * drawn at 12 by 12.
     */
    private IconDimensions scaledRegisteredDimensions(IconMarker icon, int maxDimension, int minDimension) {
        MarkerIconTextureManager.IconMetadata metadata = null;
        if (icon.icon() != null && !icon.icon().isBlank()) {
            AgoniaAtlasClient.markerIconTextureManager().ensureMetadata(icon.icon());
            metadata = AgoniaAtlasClient.markerIconTextureManager().metadata(icon.icon());
        }
        // Metadata size wins; without it the marker's own width and height are used, each at least
        // 1 so the divisions below stay finite.
        double sourceWidth = metadata != null ? metadata.width() : Math.max(1.0, icon.width());
        double sourceHeight = metadata != null ? metadata.height() : Math.max(1.0, icon.height());
        double scale = Math.min(
                maxDimension / sourceWidth,
                maxDimension / sourceHeight
        );
        scale = Math.max(
                scale,
                minDimension / Math.max(sourceWidth, sourceHeight)
        );
        scale = Math.min(scale, 1.0);
        int width = Math.max(minDimension, (int) Math.round(sourceWidth * scale));
        int height = Math.max(minDimension, (int) Math.round(sourceHeight * scale));
        // The anchor scales with the icon and is clamped into its box. A result of 0 on either
        // axis is treated as unset and replaced by the centre, so an icon anchored exactly on its
        // left or top edge is centred instead. A 32 px icon anchored at (16, 16) scaled by 0.5
        // gets (8, 8).
        int anchorX = clamp((int) Math.round(icon.anchor().x() * scale), 0, width);
        int anchorY = clamp((int) Math.round(icon.anchor().z() * scale), 0, height);
        if (anchorX == 0 && width > 0) {
            anchorX = width / 2;
        }
        if (anchorY == 0 && height > 0) {
            anchorY = height / 2;
        }
        return new IconDimensions(width, height, anchorX, anchorY);
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Rounds halves upward, as Math.round does: 2.5 becomes 3 and -2.5 becomes -2.
     */
    private static int screenPixel(double value) {
        return (int) Math.round(value);
    }

    /**
     * A clickable rectangle in screen pixels, paired with the selection it stands for.
     */
    public record HitTarget(
            int x,
            int y,
            int width,
            int height,
            MapScreenController.SelectedMarker payload
    ) {
        /**
         * Both edges count as inside, so the area covered is width + 1 by height + 1 pixels.
         */
        public boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + height;
        }
    }

    /**
     * Inclusive on all sides, so a point exactly on the right or bottom edge of the viewport still
     * counts as inside.
     */
    private static boolean isInsideViewport(int x, int y, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        return x >= viewportX && x <= viewportX + viewportWidth && y >= viewportY && y <= viewportY + viewportHeight;
    }

    /**
     * True when the box touches or overlaps the viewport; edges are inclusive, so a box ending
     * exactly on the viewport's left edge still counts.
     */
    private static boolean intersectsViewport(int minX, int minY, int maxX, int maxY, int viewportX, int viewportY, int viewportWidth, int viewportHeight) {
        int viewportMaxX = viewportX + viewportWidth;
        int viewportMaxY = viewportY + viewportHeight;
        return maxX >= viewportX && minX <= viewportMaxX && maxY >= viewportY && minY <= viewportMaxY;
    }

    // Cohen-Sutherland line clipping against the given rectangle
    private static ClippedLine clipLine(
            int x1,
            int y1,
            int x2,
            int y2,
            int minX,
            int minY,
            int maxX,
            int maxY
    ) {
        // Works in doubles so each clipped endpoint keeps its fractional position until the final
        // rounding.
        double startX = x1;
        double startY = y1;
        double endX = x2;
        double endY = y2;
        int startCode = outCode(startX, startY, minX, minY, maxX, maxY);
        int endCode = outCode(endX, endY, minX, minY, maxX, maxY);

        // Loops until both ends are inside. When both share an outside side the segment cannot
        // enter and null is returned; otherwise one outside end is moved onto the boundary it
        // breaks, bottom and top before right and left, and its code is recomputed. From (-10,5)
        // to (10,5) in a 0..20 square, the start has code 1 and moves to (0,5), giving (0,5) to
        // (10,5).
        while ((startCode | endCode) != 0) {
            if ((startCode & endCode) != 0) {
                return null;
            }

            int code = startCode != 0 ? startCode : endCode;
            double clippedX;
            double clippedY;
            // The divisors cannot be zero: the chosen end has this bit and the other end lacks it,
            // or the AND test would have returned, so their y values, or x values for the side
            // bits, differ.
            if ((code & 8) != 0) {
                clippedX = startX + (endX - startX) * (maxY - startY) / (endY - startY);
                clippedY = maxY;
            } else if ((code & 4) != 0) {
                clippedX = startX + (endX - startX) * (minY - startY) / (endY - startY);
                clippedY = minY;
            } else if ((code & 2) != 0) {
                clippedY = startY + (endY - startY) * (maxX - startX) / (endX - startX);
                clippedX = maxX;
            } else {
                clippedY = startY + (endY - startY) * (minX - startX) / (endX - startX);
                clippedX = minX;
            }

            // Only the end whose code was chosen moves; the other keeps its position and code.
            if (code == startCode) {
                startX = clippedX;
                startY = clippedY;
                startCode = outCode(startX, startY, minX, minY, maxX, maxY);
            } else {
                endX = clippedX;
                endY = clippedY;
                endCode = outCode(endX, endY, minX, minY, maxX, maxY);
            }
        }

        return new ClippedLine(
                (int) Math.round(startX),
                (int) Math.round(startY),
                (int) Math.round(endX),
                (int) Math.round(endY)
        );
    }

    /**
     * Bit 1 means left of minX, 2 right of maxX, 4 above minY and 8 below maxY; the bounds
     * themselves are inside and give 0.
     */
    private static int outCode(double x, double y, int minX, int minY, int maxX, int maxY) {
        int code = 0;
        if (x < minX) {
            code |= 1;
        } else if (x > maxX) {
            code |= 2;
        }
        if (y < minY) {
            code |= 4;
        } else if (y > maxY) {
            code |= 8;
        }
        return code;
    }

    /**
     * Tallies label evidence for one icon family; a label can match several classifiers and so
     * vote more than once.
     */
    private static final class FamilyStatsBuilder {
        private final MarkerIconTextureManager.IconMetadata metadata;
        private int casinoVotes;
        private int commercialVotes;
        private int poiVotes;

        private FamilyStatsBuilder(MarkerIconTextureManager.IconMetadata metadata) {
            this.metadata = metadata;
        }

        private void observe(String label) {
            if (MarkerClassifier.isCasinoLabel(label)) {
                casinoVotes++;
            }
            if (MarkerClassifier.isCommercialLabel(label)) {
                commercialVotes++;
            }
            if (MarkerClassifier.isPointOfInterestLabel(label)) {
                poiVotes++;
            }
        }

        /**
         * Casino needs strictly more votes than shop and at least as many as POI; shop needs at
         * least as many as POI. Casino 2, shop 1, POI 2 gives CASINO, and casino 1 with shop 1
         * gives SHOP. With no votes at all, a small-square icon counts as CITY and any other as
         * POI.
         */
        private MarkerVisualStyle style() {
            if (casinoVotes > 0 && casinoVotes > commercialVotes && casinoVotes >= poiVotes) {
                return MarkerVisualStyle.CASINO;
            }
            if (commercialVotes > 0 && commercialVotes >= poiVotes) {
                return MarkerVisualStyle.SHOP;
            }
            if (poiVotes > 0) {
                return MarkerVisualStyle.POI;
            }
            if (metadata.isSmallSquare()) {
                return MarkerVisualStyle.CITY;
            }
            return MarkerVisualStyle.POI;
        }
    }

    /**
     * Maps icon ids to inferred styles; styleFor returns null for ids absent from the map.
     */
    private record IconFamilyIndex(Map<String, MarkerVisualStyle> iconStyles) {
        MarkerVisualStyle styleFor(String iconId) {
            return iconStyles.get(iconId);
        }
    }

    private record ClippedLine(int x1, int y1, int x2, int y2) {
    }

    /**
     * A candidate label spot: a screen point and which point of the box should sit on it.
     */
    private record LabelPlacement(int x, int y, LabelAnchor anchor) {
    }

    private enum LabelAnchor {
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        MIDDLE_LEFT,
        MIDDLE_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_CENTER,
        BOTTOM_RIGHT
    }

    /**
     * A label waiting for placement. payload ties it to the item it names for hovering and focus,
     * originX and originY are where its connector starts, priority orders placement, and
     * allowOverlap lets it be forced onto its first spot when all are taken.
     */
    private record LabelRequest(
            MapScreenController.SelectedMarker payload,
            String text,
            List<LabelPlacement> placements,
            int originX,
            int originY,
            int textColor,
            int backgroundColor,
            int borderColor,
            int priority,
            boolean allowOverlap
    ) {
    }

    private record MarkerRenderRequest(
            MarkerLayer layer,
            IconMarker marker
    ) {
    }

    /**
     * The drawn size of an icon plus the pixel inside it that sits on the marker's screen point.
     */
    private record IconDimensions(int width, int height, int anchorX, int anchorY) {
    }

    /**
     * A style picks the drawing routine, size, label colours and label priority.
     */
    private enum MarkerVisualStyle {
        OFFICIAL,
        POI,
        SHOP,
        CASINO,
        CITY
    }

    /**
     * A category picks which controller toggle can hide the icon and, for SHOP, the zoom
     * threshold.
     */
    private enum MarkerCategory {
        CITY,
        SHOP,
        OTHER
    }

    /**
     * Overlap is strict, so boxes that only share an edge do not collide: (0,0,10,12) and
     * (10,0,10,12) can both be placed.
     */
    private record PlacedLabel(int x, int y, int width, int height) {
        boolean intersects(PlacedLabel other) {
            return x < other.x + other.width
                    && x + width > other.x
                    && y < other.y + other.height
                    && y + height > other.y;
        }
    }

    private record ResolvedLabel(PlacedLabel label, LabelPlacement placement, int placementIndex) {
    }

    private record ResolvedLabelRequest(
            LabelRequest request,
            ResolvedLabel resolved
    ) {
    }

    /**
     * Holds what replayIconDraws and drawFocusedIcon need to redraw an icon without classifying it
     * again; highlighted marks the current capital.
     */
    private record IconDrawRequest(
            MapScreenController.SelectedMarker payload,
            IconMarker icon,
            MarkerVisualStyle style,
            int left,
            int top,
            int width,
            int height,
            boolean endPortal,
            boolean highlighted
    ) {
    }

    /**
     * The screen centre of a player head plus what is needed to redraw it; a null headTexture
     * selects the fallback square.
     */
    private record PlayerDrawRequest(
            MapScreenController.SelectedMarker payload,
            int x,
            int y,
            Identifier headTexture,
            PlayerActivity activity
    ) {
    }
}
