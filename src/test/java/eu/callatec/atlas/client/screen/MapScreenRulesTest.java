/*
 * Exercises rules behind the map screen through ScreenFixture.Base, whose game drives input and
 * whose map is the screen's controller: what Enter in the search box picks, how favorites behave
 * after their player or marker leaves the served data, and which world a saved view is restored
 * for. view() gives the world id, camera x and z, and zoom.
 */
package eu.callatec.atlas.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

/** The rules under the map screen's features: search order, favorites that went away, the saved view per world. */
class MapScreenRulesTest extends ScreenFixture.Base {
    /**
     * Types the query into the search box and presses Return.
     */
    void enter(String query) {
        game.search(query);
        game.key(InputConstants.KEY_RETURN);
    }

    @Test
    void enterTakesCoordinatesThenAnEconomyMatchThenTheNearestPlayerOrMarker() {
        // Three numbers are read as x, y and z, and the camera takes x and z.
        enter("100, 64 -200");
        // The typed minus sign zoomed nothing.
        assertEquals(List.of(OVERWORLD, 100.0, -200.0, 1), game.view());
        assertEquals("Centered on 100, -200", map.statusMessage());
        // Two numbers are read as x and z; out of range, only a status is set and the view does
        // not move.
        enter("60000001 5");
        assertEquals("Coordinates are outside the world", map.statusMessage());
        assertEquals(List.of(OVERWORLD, 100.0, -200.0, 1), game.view());

        // "diamant" also names the marker Diamantbutiken, but the company comes first and focuses its nearest shop.
        enter("diamant");
        assertEquals("Diamantbolaget", map.economySidebarCompany().orElseThrow().name());
        // The camera lands on that company's nearest shop, at 160, -20.
        assertEquals(List.of(160.0, -20.0), game.view().subList(1, 3));

        enter("alex");
        assertEquals("Alex_Builder", ScreenFixture.name(map.selectedMarker()));
        assertEquals(List.of(OVERWORLD, -310.0, -430.0, 2), game.view());
        // Nearest to Steve at 120, -40, not to the camera beside Norra Marknaden.
        enter("a");
        assertEquals("Diamantbutiken", ScreenFixture.name(map.selectedMarker()));
        enter("zzzz");
        assertEquals("Nothing found", map.statusMessage());
    }

    @Test
    void favoritesOfAnOfflinePlayerOrAVanishedMarkerOnlyGiveAStatus() throws IOException {
        game.clickOn("Alex_Builder", 0);
        game.click("Star");
        game.clickOn("Kasino Royale", 0);
        game.click("Star");
        Path players = game.data.resolve("tiles/players.json");
        Path markers = game.data.resolve("tiles/minecraft_overworld/markers.json");
        String playersSample = Files.readString(players);
        String markersSample = Files.readString(markers);
        try {
            // The regex drops every line naming the player and the marker is renamed, so both
            // favorites lose their target; the finally block restores the shared sample files for
            // the other tests.
            Files.writeString(players, playersSample.replaceAll(".*Alex_Builder.*\n", ""));
            Files.writeString(markers, markersSample.replace("Kasino Royale", "Kasino Noir"));
            game.click("Refresh");
            // Waits until the repository has reloaded: two players left and the renamed marker
            // present.
            game.waitUntil(() -> game.repository().getPlayers().size() == 2 && kasino("Kasino Noir"));
            game.click("Favorites");
            assertEquals(List.of("Alex_Builder (offline)", "Kasino Royale (offline)"), game.rows());
            game.click("Alex_Builder (offline)");
            assertEquals("Alex_Builder is offline", map.statusMessage());
            game.click("Kasino Royale (offline)");
            assertEquals("That place is no longer on the map", map.statusMessage());
            assertEquals(List.of(OVERWORLD, 420.0, 260.0, 2), game.view());
        } finally {
            Files.writeString(players, playersSample);
            Files.writeString(markers, markersSample);
        }
        // A new map has no refresh cooldown yet.
        game.close();
        game.open();
        game.click("Refresh");
        // On the reopened map Refresh fetches at once, and the restored files bring back three
        // players and the old marker name.
        game.waitUntil(() -> game.repository().getPlayers().size() == 3 && kasino("Kasino Royale"));
    }

    /**
     * True when any layer of the Overworld markers holds a marker with exactly this label.
     */
    boolean kasino(String label) {
        return game.repository().getMarkers(OVERWORLD).stream().flatMap(layer -> layer.markers().stream())
                .anyMatch(marker -> marker.label().equals(label));
    }

    @Test
    void theSavedViewIsRestoredForItsOwnWorldOnly() throws IOException {
        game.close();
        // Without the saved state file, opening starts from the player's own world.
        Files.delete(dir.resolve("config/agonia-atlas-view-state.json"));
        game.mc.player.setDimension(Level.NETHER);
        game.open();
        // The player's world; Steve is not on its live map, so its spawn.
        assertEquals(List.of("minecraft_the_nether", 12.0, -6.0, 1), game.view());
        game.drag(300, 150, 340, 170);
        game.scroll(300, 150, 1);
        List<Object> nether = game.view();
        game.close();
        game.mc.player.setDimension(Level.OVERWORLD);
        game.open();
        // The Nether view saved on close is restored even though the player is now in the
        // Overworld.
        assertEquals(nether, game.view());
        game.click("Overworld");
        game.waitUntil(() -> game.controller().cameraCenterX() == 120);
        // The Overworld button does not reuse the Nether view; it goes to the player's live
        // position.
        assertEquals(List.of(OVERWORLD, 120.0, -40.0, 1), game.view());
    }
}
