/*
 * Opens the map screen through ScreenFixture.Base and checks each feature by clicking, typing,
 * dragging and scrolling, reading results from the controller map, drawn text, hit targets, pixels
 * of the rendered frame, the clipboard and the served data files. Tests that rewrite a served file
 * put the sample back in a finally block and wait for the data to settle, so later tests see the
 * same data.
 */
package eu.callatec.atlas.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import eu.callatec.atlas.client.AgoniaAtlasClient;
import eu.callatec.atlas.client.render.OverlayRenderer.HitTarget;
import eu.callatec.atlas.client.screen.MapScreenController.SelectedMarker.MarkerSelection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** One test per feature of the map screen, each opening the map with its key as a player would. */
class MapScreenTest extends ScreenFixture.Base {
    static final String NETHER = "minecraft_the_nether";
    /**
     * The face colour the tests look for in rendered player pictures.
     */
    static final int FACE = 0xFFD8A47F;

    /**
     * Names of every hit target now on the map, which shows what filters and search leave drawn.
     */
    Set<String> drawnNames() {
        return game.hits().stream().map(hit -> ScreenFixture.name(hit.payload())).collect(Collectors.toSet());
    }

    @Test
    void opensOnTheLivePositionWithTilesMarkersPlayersAndHoverLabels() {
        assertEquals(List.of(OVERWORLD, 120.0, -40.0, 1), game.view());
        // At zoom 1 a block is a quarter pixel and native tiles are drawn 1:1: tile 0_0 starts at
        // x 0 (30 px left of the centre) and z 0 (10 px below it), with a black edge.
        int tileLeft = game.mapRight() / 2 - 30;
        // The camera is at z -40, so z 0 lies 40 blocks, or 10 px at zoom 1, past the centre row.
        int tileTop = game.mapTop() + (int) ((348 - game.mapTop()) / 2.0 + 10);
        // Inside tile -1_-1 the plain colour.
        game.waitUntil(() -> List.of(game.pixel(tileLeft, 150), game.pixel(tileLeft + 1, 300), game.pixel(150, tileTop + 1),
                game.pixel(tileLeft - 5, 150)).equals(List.of(0xFF000000, 0xFF000000, 0xFF000000, 0xFF4F7F45)));

        // Markers are keyed by shape type and players by name, so one set covers every marker
        // shape and both Overworld players.
        Set<String> types = game.hits().stream()
                .map(hit -> hit.payload() instanceof MarkerSelection marker ? marker.marker().type() : ScreenFixture.name(hit.payload()))
                .collect(Collectors.toSet());
        assertTrue(types.containsAll(List.of("icon", "rectangle", "circle", "ellipse", "Alex_Builder", "Steve_Tester")), types.toString());

        String shop = "Norra Handelshuset · Torget";
        assertFalse(game.drawn.contains(shop));
        // The label appears only while the mouse is over the marker's hit target, here 9 px inside
        // its corner.
        game.moveMouse(game.hit(shop).x() + 9, game.hit(shop).y() + 9);
        assertTrue(game.drawn.contains(shop), game.drawn.toString());

        // Novem-distriktet's closing edge, from its last point (600, -1450) to its first (600, -1800).
        game.search("600 -1625");
        game.key(InputConstants.KEY_RETURN);
        game.search("");
        assertEquals(0xFF219EBC, game.pixel(game.mapRight() / 2, game.mapTop() + (348 - game.mapTop()) / 2));
    }

    @Test
    void dragArrowKeysWheelAndZoomKeysMoveTheViewWithinTheZoomRange() {
        game.drag(300, 150, 340, 170);
        // At four blocks per pixel, dragging 40 px right and 20 px down moves the camera by -160
        // and -80 blocks: 120 - 160 = -40 and -40 - 80 = -120.
        assertEquals(List.of(OVERWORLD, -40.0, -120.0, 1), game.view());
        // An arrow pans by a quarter of the map.
        game.key(InputConstants.KEY_RIGHT);
        game.key(InputConstants.KEY_UP);
        // A quarter of the width in pixels at four blocks per pixel is the width itself in blocks,
        // hence mapRight added to x, and likewise 348 - mapTop taken from z.
        assertEquals(List.of(OVERWORLD, -40.0 + game.mapRight(), -120.0 - (348 - game.mapTop()), 1), game.view());

        game.scroll(300, 150, 1);
        int afterWheel = map.zoom();
        game.key(InputConstants.KEY_EQUALS);
        int afterPlus = map.zoom();
        game.key(InputConstants.KEY_MINUS);
        game.click("-");
        int afterButton = map.zoom();
        game.click("+");
        // From zoom 1: the wheel gives 2, the equals key 3, the minus key 2, the minus button 1,
        // and the plus button 2 again.
        assertEquals(List.of(2, 3, 1, 2), List.of(afterWheel, afterPlus, afterButton, map.zoom()));
        // The world's range is -extra to max + extra: -2 to 5.
        for (int i = 0; i < 8; i++) game.scroll(300, 150, 1);
        // Extra steps stop at the ends of the range instead of going past them.
        assertEquals(5, map.zoom());
        for (int i = 0; i < 8; i++) game.key(InputConstants.KEY_SUBTRACT);
        assertEquals(-2, map.zoom());
    }

    @Test
    void worldButtonsSpawnAndMe() {
        game.click("Nether");
        // No saved view and Steve is not on the Nether's live map: its spawn.
        game.waitUntil(() -> map.cameraCenterX() == 12);
        assertEquals(List.of(NETHER, 12.0, -6.0, 1), game.view());
        game.drag(300, 150, 340, 170);
        game.click("Spawn");
        assertEquals(List.of(NETHER, 12.0, -6.0, 1), game.view());
        game.mc.player.setPos(130, 70, -50);
        // Zoom -1 is a level like any other, kept by Me.
        game.click("-");
        game.click("-");
        // Me switches back to the player's world and centres on the new position.
        game.click("Me");
        assertEquals(List.of(OVERWORLD, 130.0, -50.0, -1), game.view());
    }

    @Test
    void filtersHidePlayersCitiesShopsOtherPlacesAndLayers() {
        assertTrue(drawnNames().containsAll(List.of("Alex_Builder", "Ekdal", "Diamantbutiken", "Kasino Royale", "Handelszonen", "Spawn")));
        // Clicking each checked filter unchecks it, which leaves nothing drawn.
        for (String filter : List.of("[x] Players", "[x] Cities", "[x] Shops", "[x] Other", "[x] Regioner")) {
            game.click(filter);
        }
        assertEquals(Set.of(), drawnNames());
        game.click("[ ] Cities");
        assertEquals(Set.of("Ekdal"), drawnNames());
        // The layer filter also turns its layer off in the controller.
        assertFalse(map.layerEnabled("smplus_regioner"));
    }

    @Test
    void searchFiltersTheMarkersAndEnterJumpsToTheBestMatch() {
        game.search("kasino");
        // Players stay drawn while the search filters the markers.
        assertEquals(Set.of("Kasino Royale", "Alex_Builder", "Steve_Tester"), drawnNames());
        game.key(InputConstants.KEY_RETURN);
        assertEquals("Kasino Royale", ScreenFixture.name(map.selectedMarker()));
        // Not a city: zoomed in to the world's maximum.
        assertEquals(List.of(OVERWORLD, 420.0, 260.0, 3), game.view());
        assertTrue(game.drawn.contains("Centered on Kasino Royale"));
    }

    @Test
    void clickingSelectsAndShowsDetailsCopiesCoordinatesAndClears() {
        game.clickOn("Alex_Builder", 0);
        assertEquals("Alex_Builder", ScreenFixture.name(map.selectedMarker()));
        assertTrue(game.drawn.containsAll(List.of("Overworld at -310, 96, -430", "Health 14, armor 6", "Activity: flying")), game.drawn.toString());
        // Waits, through reflection, until the first detail picture has a loaded texture.
        game.waitUntil(() -> ((Supplier<?>) ScreenFixture.field(((List<?>) ScreenFixture.field(game.mc.screen, "pictures")).getFirst(), "texture")).get() != null);
        game.click("Copy");
        // Copy puts the selection's x and z on the clipboard.
        assertEquals("-310 -430", game.mc.keyboardHandler.getClipboard());

        game.clickOn("Kasino Royale", 0);
        assertTrue(game.text().contains("Öppet varje kväll. Roulette och kortspel varje kväll. Owner: Alex_Builder | nöje "
                + "Rating: yours -, average 3.2 (5 votes)"), game.text());
        game.click("Copy");
        assertEquals("420 260", game.mc.keyboardHandler.getClipboard());

        game.clickAt(300, game.mapTop() + 50, 1);
        long x = (long) Math.floor(120 + (300 - game.mapRight() / 2.0) * 4);
        long z = (long) Math.floor(-40 + (50 - (348 - game.mapTop()) / 2.0) * 4);
        // Each pixel from the centre is four blocks, added to the camera position and floored: x =
        // floor(120 + (300 - mapRight / 2) * 4).
        assertEquals(x + " " + z, game.mc.keyboardHandler.getClipboard());
        game.click("Close");
        assertNull(map.selectedMarker());
    }

    @Test
    void followTracksThePlayerUntilTheyLeaveTheShownWorldOrUnfollowIsClicked() throws IOException {
        game.clickOn("Alex_Builder", 0);
        game.click("Follow");
        // Following stores the player's UUID.
        assertEquals(UUID.fromString("a1b2c3d4-e5f6-4a7b-8c9d-0e1f2a3b4c5d"), map.followedPlayerUuid());
        game.click("Close");
        game.key(InputConstants.KEY_RIGHT);
        game.tick(1);
        // The arrow key moved the camera, but the tick puts it back on the followed player at
        // -310, -430.
        assertEquals(List.of(OVERWORLD, -310.0, -430.0, 1), game.view());
        game.click("Unfollow");
        assertNull(map.followedPlayerUuid());
        game.clickOn("Alex_Builder", 0);
        game.click("Follow");
        Path players = game.data.resolve("tiles/players.json");
        String sample = Files.readString(players);
        try {
            // Moving the player to the Nether in the served file ends the follow once the data
            // refreshes.
            Files.writeString(players, sample.replace("overworld\", \"x\": -310", "the_nether\", \"x\": -310"));
            game.waitUntil(() -> map.followedPlayerUuid() == null);
            assertEquals("Stopped following: the player left this world", map.statusMessage());
        } finally {
            Files.writeString(players, sample);
        }
        // Waits until the restored file shows both Overworld players again before the next test.
        game.waitUntil(() -> map.visiblePlayers().size() == 2);
    }

    @Test
    void sidebarListsPlayersCapitalsAndFavoritesAndFocusesTheirRows() {
        game.clickOn("Ekdal", 0);
        game.click("Star");
        game.click("Sidebar");
        // With the sidebar hidden the map takes the full 640 px width.
        assertEquals(640, game.mapRight());
        game.click("Sidebar");
        // A player in another world carries that world's name in brackets.
        assertEquals(List.of("Alex_Builder", "Steve_Tester", "Nether_Nomad (Nether)"), game.rows());
        game.click("Nether_Nomad");
        // Picking a Nether player switches the view to the Nether at zoom 2.
        assertEquals(List.of(NETHER, 40.0, -90.0, 2), game.view());
        game.click("Star");

        game.click("Capitals");
        assertEquals(List.of("Novem City (current capital", "Athenia", "Italas", "Verdesa"), game.rows());
        // From the Nether, at the overworld position divided by 8.
        game.click("Novem City");
        assertEquals(List.of(NETHER, 100.0, -200.0, 2), game.view());

        game.clickOn("Hubbportalen", 0);
        // An official marker nobody has rated yet.
        assertTrue(game.text().contains("Rating: yours -, average - (0 votes)"), game.text());
        game.click("Star");
        game.click("Favorites");
        // Favorites are grouped as players, cities and other places, and the selected row is
        // marked with ">".
        assertEquals(List.of("Nether_Nomad", "Ekdal", "> Hubbportalen"), game.rows());
        // The group headers, drawn before the rows' buttons.
        assertTrue(game.text().contains("Players Cities Other places"), game.text());
        game.click("Nether_Nomad");
        assertEquals("Nether_Nomad", ScreenFixture.name(map.selectedMarker()));
        assertEquals(List.of(NETHER, 40.0, -90.0, 2), game.view());
        // From the Nether; the next tick keeps the camera on it.
        game.click("Ekdal");
        game.tick(1);
        assertEquals(List.of(OVERWORLD, -640.0, 420.0, 2), game.view());
    }

    @Test
    void economySellersSortFocusAndReturnAndShopMarkersOpenTheirCompany() {
        game.clickOn("Diamantbutiken", 0);
        // Selecting a shop marker shows its company, position, and each product's price and stock.
        assertTrue(game.text().contains("Diamantbolaget Diamantbutiken at 160, -20 Diamond: 45.00 (128) Emerald: 30.00 (64)"), game.text());

        game.search("diamond");
        game.key(InputConstants.KEY_RETURN);
        assertTrue(game.drawn.contains("Sellers of Diamond"));
        // The Sort row comes first and names the current order; sellers follow, nearest first.
        assertEquals(List.of("Sort: nearest", "Diamantbutiken", "Torget", "Södra filialen", "Netherfilialen"), sellers());
        game.click("Sort: nearest");
        // Each click moves to the next order: nearest, cheapest, then most in stock.
        assertEquals(List.of("Sort: cheapest", "Torget", "Netherfilialen", "Diamantbutiken", "Södra filialen"), sellers());
        game.click("Sort: cheapest");
        assertEquals(List.of("Sort: most in stock", "Diamantbutiken", "Södra filialen"), sellers().subList(0, 3));

        game.click("Netherfilialen");
        game.waitUntil(() -> map.currentWorldSettings().isPresent());
        game.tick(1);
        // Checked only after the Nether's settings load and a tick recentres on the seller.
        assertEquals(List.of(NETHER, 70.0, -40.0), game.view().subList(0, 3));
        assertTrue(game.text().contains("Norra Handelshuset Netherfilialen at 70, -40"), game.text());
        game.click("< Back");
        // Back returns to the product search and its seller list.
        assertTrue(map.economyProductSearchActive());
        assertTrue(game.drawn.contains("Sellers of Diamond"));
    }

    List<String> sellers() {
        // Keeps the Sort row whole and cuts every other row at its first colon, leaving the
        // seller's name.
        return game.rows().stream().map(row -> row.split(":")[0].equals("Sort") ? row : row.split(":")[0]).toList();
    }

    @Test
    void theCommunityEntryIsShownAndOnlyAnAcceptedInviteOpens() {
        game.search("Novem City");
        game.key(InputConstants.KEY_RETURN);
        assertTrue(game.text().contains("Agonias huvudstad, med rådhus, hamn och marknadstorg. Owner: Steve_Tester | Founded 2024 | "
                + "Contact: Skriv till borgmästaren i spelet | huvudstad, hamn"), game.text());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Opening a link prints "[open]" and the address to standard output here, so output is
        // captured and restored in finally.
        System.setOut(new PrintStream(printed, true));
        try {
            game.click("Discord");
        } finally {
            System.setOut(out);
        }
        assertEquals("[open] https://discord.gg/novemcity", printed.toString().strip());

        game.search("Kasino");
        game.key(InputConstants.KEY_RETURN);
        assertTrue(game.text().contains("Owner: Alex_Builder"));
        // A marker without a community link shows no Discord button.
        assertFalse(game.labels().contains("Discord"));
    }

    @Test
    void loggingInFromSettingsLetsThePlayerRateTheSelectedOfficialMarker() {
        game.clickOn("Diamantbutiken", 0);
        assertTrue(game.text().contains("Rating: yours -, average 4.0 (3 votes)"));
        assertTrue(game.drawn.contains("Log in to rate"));
        game.click("Settings");
        game.click("Log in");
        game.waitUntil(() -> game.drawn.contains("Signed in as Steve_Tester"));
        // The account's picture, beside its name in the sidebar: Steve's face from the picture service.
        game.waitUntil(() -> IntStream.range(game.mapRight() * 360, 640 * 360).anyMatch(i -> game.pixel(i / 360, i % 360) == FACE));
        game.click("5*");
        // A fourth vote of 5 on an average of 4.0 from three votes gives 17 / 4 = 4.25, shown as
        // 4.3.
        game.waitUntil(() -> game.text().contains("Rating: yours 5, average 4.3 (4 votes)"));
        game.click("Log out");
        assertFalse(AgoniaAtlasClient.officialMapAuthClient().signedIn());
    }

    @Test
    void theNineSettingsAreSavedAndTakeEffect() {
        game.click("Settings");
        assertTrue(game.text().contains("Rich Presence: no application id"));
        for (String setting : List.of("[x] Player heads", "[x] Player bodies", "[x] Always show names", "[x] Player directions",
                "[x] Player activities", "[x] Extra marker info", "[x] Discord Rich Presence", "[ ] Show map location",
                "[ ] Show exact coordinates")) {
            game.click(setting);
        }
        // Each click flips one setting and is saved at once, so load() already reads the opposite
        // of the labels clicked.
        assertEquals(new AtlasSettingsStore.Settings(false, false, false, false, false, false, false, true, true), AtlasSettingsStore.load());
        game.waitUntil(() -> game.drawn.contains("Rich Presence: off"));
        // Without activities Alex's target is the bare head; without names his label is gone.
        assertEquals(12, game.hit("Alex_Builder").width());
        assertFalse(game.text().contains("Alex_Builder"));
        game.clickOn("Kasino Royale", 0);
        assertFalse(game.text().contains("Owner: Alex_Builder"));
        game.clickOn("Alex_Builder", 0);
        assertEquals(List.of(), ScreenFixture.field(game.mc.screen, "pictures"));
    }

    @Test
    void headsComeFromTheWorldsHeadsUrlAndAFlyerShowsTheElytra() {
        // Alex flies: the elytra (the host's placeholder) spreads beside his head, the face that the
        // stand-in server draws at the world's heads_url. The account's picture is in the login test.
        HitTarget alex = game.hit("Alex_Builder");
        int x = alex.x() + 16;
        int y = alex.y() + 10;
        game.waitUntil(() -> game.pixel(x, y) == FACE);
        assertEquals(0xFFF800F8, game.pixel(x - 12, y));
    }

    @Test
    void manualRefreshRefetchesAtMostEveryTenSecondsAndTheStatusLineShowsErrors() throws IOException {
        Path community = game.data.resolve("community-data.json");
        Path moved = game.data.resolve("community-data.moved");
        // Moving the community file away makes the server answer 404 for it.
        Files.move(community, moved);
        try {
            game.click("Refresh");
            assertTrue(game.drawn.contains("Refresh requested"));
            game.waitUntil(() -> game.text().contains("community-data: HTTP 404"));
            Files.move(moved, community);
            game.click("Refresh");
            assertTrue(game.drawn.contains("Refresh requested"));
            long later = System.currentTimeMillis() + 2000;
            game.waitUntil(() -> System.currentTimeMillis() > later);
            // The second Refresh falls inside the ten-second window, so two seconds later the old
            // 404 is still shown.
            assertTrue(game.text().contains("community-data: HTTP 404"));
        } finally {
            // Restores the file when the test stopped before moving it back.
            if (Files.exists(moved)) Files.move(moved, community);
        }
    }

    @Test
    void theViewIsSavedOnCloseAndRestoredOnOpen() {
        game.click("Nether_Nomad");
        game.click("Star");
        game.click("Favorites");
        game.click("[x] Regioner");
        game.click("Sidebar");
        game.drag(300, 150, 340, 170);
        for (int i = 0; i < 3; i++) game.key(InputConstants.KEY_MINUS);
        List<Object> saved = kept();
        // Picking the Nether player set zoom 2, where a pixel is two blocks: dragging 40 px right
        // and 20 px down moved the camera from 40, -90 to -40, -130, and three minus keys took
        // zoom from 2 to -1.
        assertEquals(List.of(List.of(NETHER, -40.0, -130.0, -1), false, MapScreenController.SidebarTab.FAVORITES, 2, false), saved);
        game.close();
        assertNull(game.mc.screen);
        game.open();
        map = game.controller();
        assertEquals(saved, kept());
        // The star given to the Nether player survives reopening as the second favorite row.
        assertEquals("Nether_Nomad", ((MapScreenController.FavoriteEntryRow) map.favoriteRows().get(1)).label());
    }

    /**
     * The state that should outlive closing the screen: view, sidebar visibility, active tab,
     * favorite row count and the Regioner layer flag.
     */
    List<Object> kept() {
        return List.of(game.view(), map.playerSidebarVisible(), map.activeSidebarTab(), map.favoriteRows().size(), map.layerEnabled("smplus_regioner"));
    }
}
