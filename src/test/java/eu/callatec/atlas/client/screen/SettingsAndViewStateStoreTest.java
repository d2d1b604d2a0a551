/*
 * Checks that the settings store and the view-state store each fall back to their defaults when
 * their file is absent or unreadable. Each test writes a JSON file into a fresh temporary config
 * folder and compares what load returns with an expected record. The view-state test also shows
 * which loaded values are kept, reset, trimmed or dropped.
 */
package eu.callatec.atlas.client.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.callatec.atlas.client.screen.AtlasSettingsStore.Settings;
import eu.callatec.atlas.client.screen.MapViewStateStore.SavedFavorite;
import eu.callatec.atlas.client.screen.MapViewStateStore.SavedMapViewState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsAndViewStateStoreTest {
	@TempDir
	Path dir;

	@BeforeEach
	void gameDir() throws IOException {
		// Set before each test, so each load call below reads the file written into this test's
		// own temporary config folder.
		System.setProperty("fabric.gameDir", dir.toString());
		Files.createDirectories(dir.resolve("config"));
	}

	@Test
	void atlasSettingsFallBackToDefaultsAndFillMissingKeys() throws IOException {
		Path file = dir.resolve("config/agonia-atlas-settings.json");
		// No settings file has been written yet, so load must return the defaults.
		assertEquals(Settings.defaults(), AtlasSettingsStore.load());
		// The four inputs are unparseable text, a JSON null, empty text and an array where an
		// object belongs; the input doubles as the failure message.
		for (String broken : List.of("{oops", "null", "", "[true]")) {
			Files.writeString(file, broken);
			assertEquals(Settings.defaults(), AtlasSettingsStore.load(), broken);
		}
		// Only two keys are present, so every other setting must come from the defaults.
		Files.writeString(file, "{\"showPlayerHeads\": false, \"discordShowExactCoordinates\": true}");
		assertEquals(Settings.defaults().withShowPlayerHeads(false).withDiscordShowExactCoordinates(true), AtlasSettingsStore.load());
	}

	@Test
	void viewStateIsSanitizedOnLoad() throws IOException {
		Path file = dir.resolve("config/agonia-atlas-view-state.json");
		// As with the settings, a missing file and an unparseable file both load as the defaults.
		assertEquals(SavedMapViewState.defaults(), MapViewStateStore.load());
		Files.writeString(file, "{broken");
		assertEquals(SavedMapViewState.defaults(), MapViewStateStore.load());

		// Out-of-range numbers reset, the economy tab is not restored, and invalid or repeated favorites and blank layers drop.
		Files.writeString(file, """
			{"selectedWorld": " minecraft_the_nether ", "cameraCenterX": 1e9, "cameraCenterZ": -250.5, "zoom": 100,
			 "sidebarVisible": false, "activeSidebarTab": "ECONOMY",
			 "favorites": [null, {"key": "player:1", "kind": "PLAYER", "worldId": "minecraft_overworld", "x": 1e12, "z": 4},
			   {"key": "player:1", "kind": "PLAYER", "worldId": "minecraft_overworld", "x": 1e12, "z": 4},
			   {"key": " ", "kind": "MARKER", "worldId": "minecraft_overworld"}],
			 "disabledLayers": [" ", " squaremarker_marker "]}
			""");
		// Only the first player:1 entry survives, with its x of 1e12 loaded as 0 and its z of 4
		// kept; the fields the JSON leaves out load as null.
		SavedFavorite favorite = new SavedFavorite("player:1", "PLAYER", null, "minecraft_overworld", null, null, null, null, 0, 4);
		// The world name is trimmed, 1e9 comes back as 0 while -250.5 is kept, zoom 100 becomes
		// Integer.MIN_VALUE, ECONOMY becomes PLAYERS and the layer name is trimmed.
		assertEquals(new SavedMapViewState("minecraft_the_nether", 0, -250.5, Integer.MIN_VALUE, false, "PLAYERS",
			List.of(favorite), Set.of("squaremarker_marker")), MapViewStateStore.load());
	}
}
