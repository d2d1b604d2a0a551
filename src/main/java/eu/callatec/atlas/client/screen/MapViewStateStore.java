/*
 * Saves and restores the map screen's view as JSON in the Fabric config directory: selected world,
 * camera centre, zoom, sidebar visibility and tab, favourites and disabled layer ids. load and
 * save mirror each other, and both pass the data through SavedMapViewState.sanitized. That step
 * bounds every string, coordinate, list and tab name, so data from disk and data from the caller
 * meet the same rules. A missing file or a read or parse failure gives defaults; a write failure
 * is only logged.
 */
package eu.callatec.atlas.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.util.SafeFileOperations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;

final class MapViewStateStore {
	private static final Gson GSON =
		new GsonBuilder()
			.setPrettyPrinting()
			.create();
	private static final String FILE_NAME = "agonia-atlas-view-state.json";
	private static final long MAX_STATE_BYTES = 512L * 1024L;
	private static final int MAX_FAVORITES = 512;
	private static final int MAX_DISABLED_LAYERS = 512;
	/**
	 * Coordinates beyond plus or minus this value, or non-finite ones, are replaced with 0.
	 */
	private static final double MAX_WORLD_COORDINATE = 60_000_000D;

	private MapViewStateStore() {
	}

	static SavedMapViewState load() {
		Path path = path();
		if (!Files.exists(path)) {
			return SavedMapViewState.defaults();
		}

		try {
			SavedMapViewState state = GSON.fromJson(SafeFileOperations.readUtf8(path, MAX_STATE_BYTES), SavedMapViewState.class);
			return state == null ? SavedMapViewState.defaults() : state.sanitized();
		} catch (IOException | RuntimeException exception) {
			AgoniaAtlasMod.LOGGER.warn("Failed to load map view state {}", path, exception);
			return SavedMapViewState.defaults();
		}
	}

	static void save(SavedMapViewState state) {
		Path path = path();
		try {
			SavedMapViewState safeState = state == null ? SavedMapViewState.defaults() : state.sanitized();
			SafeFileOperations.writeUtf8Atomically(path, GSON.toJson(safeState));
		} catch (IOException exception) {
			AgoniaAtlasMod.LOGGER.warn("Failed to save map view state {}", path, exception);
		}
	}

	private static Path path() {
		return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
	}

	record SavedMapViewState(String selectedWorld, double cameraCenterX, double cameraCenterZ, int zoom,
			boolean sidebarVisible, String activeSidebarTab, List<SavedFavorite> favorites, Set<String> disabledLayers) {
		static SavedMapViewState defaults() {
			// Integer.MIN_VALUE is the zoom value that sanitized keeps untouched; a null world
			// passes through boundedString as null.
			return new SavedMapViewState(null, 0D, 0D, Integer.MIN_VALUE, true,
				MapScreenController.SidebarTab.PLAYERS.name(), List.of(), Set.of());
		}

		SavedMapViewState sanitized() {
			String tab = this.activeSidebarTab;
			// Only PLAYERS, CAPITALS and FAVORITES are restored; null or any other name falls back
			// to PLAYERS.
			if (!MapScreenController.SidebarTab.PLAYERS.name().equals(tab)
				&& !MapScreenController.SidebarTab.CAPITALS.name().equals(tab)
				&& !MapScreenController.SidebarTab.FAVORITES.name().equals(tab)) {
				tab = MapScreenController.SidebarTab.PLAYERS.name();
			}

			double safeCameraX = finiteCoordinate(this.cameraCenterX) ? this.cameraCenterX : 0D;
			double safeCameraZ = finiteCoordinate(this.cameraCenterZ) ? this.cameraCenterZ : 0D;
			// Zoom outside -64..64 becomes Integer.MIN_VALUE, the same value defaults uses; for
			// example 70 maps to MIN_VALUE while -3 is kept.
			int safeZoom = this.zoom == Integer.MIN_VALUE || (this.zoom >= -64 && this.zoom <= 64)
				? this.zoom
				: Integer.MIN_VALUE;
			// For favourites, nulls are dropped and the first 512 raw entries are kept before
			// validation, so invalid ones still use up slots; those are then trimmed, invalid ones
			// removed and duplicates collapsed by record equality. For disabled layers, blank ids
			// and ids over 128 characters are dropped, then at most 512 are kept.
			return new SavedMapViewState(
				boundedString(this.selectedWorld, 128),
				safeCameraX,
				safeCameraZ,
				safeZoom,
				this.sidebarVisible,
				tab,
				this.favorites == null
					? List.of()
					: this.favorites.stream()
						.filter(Objects::nonNull)
						.limit(MAX_FAVORITES)
						.map(SavedFavorite::sanitized)
						.filter(SavedFavorite::valid)
						.distinct()
						.toList(),
				this.disabledLayers == null
					? Set.of()
					: this.disabledLayers.stream()
						.map(value -> boundedString(value, 128))
						.filter(Objects::nonNull)
						.limit(MAX_DISABLED_LAYERS)
						.collect(Collectors.toUnmodifiableSet())
			);
		}

		private static boolean finiteCoordinate(double value) {
			// Example: 59,999,999.5 passes, while 60,000,001 and NaN do not.
			return Double.isFinite(value) && Math.abs(value) <= MAX_WORLD_COORDINATE;
		}
	}

	record SavedFavorite(String key, String kind, String label, String worldId, String uuid, String layerId,
			String type, String iconId, double x, double z) {
		/**
		 * Each text field is trimmed and set to null if it is blank or over its own limit; x and z
		 * follow the camera's range rule.
		 */
		SavedFavorite sanitized() {
			return new SavedFavorite(
				boundedString(this.key, 512),
				boundedString(this.kind, 32),
				boundedString(this.label, 512),
				boundedString(this.worldId, 128),
				boundedString(this.uuid, 64),
				boundedString(this.layerId, 128),
				boundedString(this.type, 64),
				boundedString(this.iconId, 256),
				SavedMapViewState.finiteCoordinate(this.x) ? this.x : 0D,
				SavedMapViewState.finiteCoordinate(this.z) ? this.z : 0D
			);
		}

		boolean valid() {
			// Only meaningful after sanitized; a favourite needs a key, a kind and a world, while
			// label, uuid, layer, type and icon may be null.
			return this.key != null && this.kind != null && this.worldId != null;
		}
	}

	/**
	 * Overlong strings are rejected, not truncated: with a limit of 128, "  nether  " becomes
	 * "nether", but a 129-character id becomes null.
	 */
	private static String boundedString(String value, int maximumLength) {
		if (value == null) {
			return null;
		}
		String trimmed = value.trim();
		return trimmed.isEmpty() || trimmed.length() > maximumLength ? null : trimmed;
	}
}
