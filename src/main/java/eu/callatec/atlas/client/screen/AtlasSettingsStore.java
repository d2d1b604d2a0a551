/*
 * Stores the user's Atlas display and Discord toggles as pretty-printed JSON in the Fabric config
 * directory. load reads the file with a byte cap, parses it into the Settings record and runs
 * sanitized, so every flag comes back non-null. A missing file, an empty parse or any read or
 * parse error gives defaults instead of throwing. save sanitizes first and then passes the JSON to
 * SafeFileOperations for writing. Settings is immutable, so changing a toggle means calling a
 * with* method and then save.
 */
package eu.callatec.atlas.client.screen;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.util.SafeFileOperations;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class AtlasSettingsStore {
	private static final Gson GSON =
		new GsonBuilder()
			.setPrettyPrinting()
			.create();
	private static final String FILE_NAME = "agonia-atlas-settings.json";
	/**
	 * Byte cap handed to readUtf8; 32 KiB is far more than nine pretty-printed booleans need.
	 */
	private static final long MAX_SETTINGS_BYTES = 32_768L;

	private AtlasSettingsStore() {
	}

	public static Settings load() {
		Path path = path();
		// A missing file is the normal first-run case, so it returns defaults without logging a
		// warning.
		if (!Files.exists(path)) {
			return Settings.defaults();
		}

		try {
			Settings settings = GSON.fromJson(SafeFileOperations.readUtf8(path, MAX_SETTINGS_BYTES), Settings.class);
			// Gson yields null for an empty document; a parsed object may still hold null flags
			// for keys absent from the file, and sanitized fills those in.
			return settings == null ? Settings.defaults() : settings.sanitized();
		} catch (IOException | RuntimeException exception) {
			AgoniaAtlasMod.LOGGER.warn("Failed to load Atlas settings {}", path, exception);
			return Settings.defaults();
		}
	}

	public static void save(Settings settings) {
		Path path = path();
		try {
			// Sanitizing before writing means a Settings built from partial values through the
			// with* methods is never stored with null flags.
			Settings safeSettings = settings == null ? Settings.defaults() : settings.sanitized();
			SafeFileOperations.writeUtf8Atomically(path, GSON.toJson(safeSettings));
		} catch (IOException exception) {
			AgoniaAtlasMod.LOGGER.warn("Failed to save Atlas settings {}", path, exception);
		}
	}

	private static Path path() {
		// Resolved on every call rather than cached, so load and save always use the loader's
		// current config directory.
		return FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
	}

	/**
	 * Fields are boxed Booleans so that a key missing from the JSON can stay null; read flags from
	 * a sanitized instance, because unboxing a null flag throws NullPointerException.
	 */
	public record Settings(Boolean showExtraMarkerInformation, Boolean showPlayerHeads,
			Boolean showPlayerBodies, Boolean alwaysShowPlayerNames,
			Boolean showPlayerDirections, Boolean showPlayerActivities,
			Boolean discordRichPresenceEnabled, Boolean discordShowMapLocation,
			Boolean discordShowExactCoordinates) {
		public static Settings defaults() {
			// Only the two location-sharing Discord flags start off; keep these values in step
			// with the fallbacks in sanitized.
			return new Settings(true, true, true, true, true, true,
				true, false, false);
		}

		/**
		 * Replaces each null flag with the same value defaults() uses; for example, a file holding
		 * only discordShowMapLocation true gives all flags true except
		 * discordShowExactCoordinates, which stays false.
		 */
		public Settings sanitized() {
			return new Settings(
				valueOr(showExtraMarkerInformation, true),
				valueOr(showPlayerHeads, true),
				valueOr(showPlayerBodies, true),
				valueOr(alwaysShowPlayerNames, true),
				valueOr(showPlayerDirections, true),
				valueOr(showPlayerActivities, true),
				valueOr(discordRichPresenceEnabled, true),
				valueOr(discordShowMapLocation, false),
				valueOr(discordShowExactCoordinates, false)
			);
		}

		/**
		 * Each with* method copies every other field unchanged, including any null one, and
		 * replaces just its own flag; sanitize or save before relying on the rest.
		 */
		public Settings withShowExtraMarkerInformation(boolean value) {
			return new Settings(value, showPlayerHeads, showPlayerBodies,
				alwaysShowPlayerNames, showPlayerDirections, showPlayerActivities,
				discordRichPresenceEnabled, discordShowMapLocation, discordShowExactCoordinates);
		}

		public Settings withShowPlayerHeads(boolean value) {
			return new Settings(showExtraMarkerInformation, value, showPlayerBodies,
				alwaysShowPlayerNames, showPlayerDirections, showPlayerActivities,
				discordRichPresenceEnabled, discordShowMapLocation, discordShowExactCoordinates);
		}

		public Settings withShowPlayerBodies(boolean value) {
			return new Settings(showExtraMarkerInformation, showPlayerHeads, value,
				alwaysShowPlayerNames, showPlayerDirections, showPlayerActivities,
				discordRichPresenceEnabled, discordShowMapLocation, discordShowExactCoordinates);
		}

		public Settings withAlwaysShowPlayerNames(boolean value) {
			return new Settings(showExtraMarkerInformation, showPlayerHeads, showPlayerBodies,
				value, showPlayerDirections, showPlayerActivities,
				discordRichPresenceEnabled, discordShowMapLocation, discordShowExactCoordinates);
		}

		public Settings withShowPlayerDirections(boolean value) {
			return new Settings(showExtraMarkerInformation, showPlayerHeads, showPlayerBodies,
				alwaysShowPlayerNames, value, showPlayerActivities,
				discordRichPresenceEnabled, discordShowMapLocation, discordShowExactCoordinates);
		}

		public Settings withShowPlayerActivities(boolean value) {
			return new Settings(showExtraMarkerInformation, showPlayerHeads, showPlayerBodies,
				alwaysShowPlayerNames, showPlayerDirections, value,
				discordRichPresenceEnabled, discordShowMapLocation, discordShowExactCoordinates);
		}

		public Settings withDiscordRichPresenceEnabled(boolean value) {
			return new Settings(showExtraMarkerInformation, showPlayerHeads, showPlayerBodies,
				alwaysShowPlayerNames, showPlayerDirections, showPlayerActivities,
				value, discordShowMapLocation, discordShowExactCoordinates);
		}

		public Settings withDiscordShowMapLocation(boolean value) {
			return new Settings(showExtraMarkerInformation, showPlayerHeads, showPlayerBodies,
				alwaysShowPlayerNames, showPlayerDirections, showPlayerActivities,
				discordRichPresenceEnabled, value, discordShowExactCoordinates);
		}

		public Settings withDiscordShowExactCoordinates(boolean value) {
			return new Settings(showExtraMarkerInformation, showPlayerHeads, showPlayerBodies,
				alwaysShowPlayerNames, showPlayerDirections, showPlayerActivities,
				discordRichPresenceEnabled, discordShowMapLocation, value);
		}

		private static boolean valueOr(Boolean value, boolean fallback) {
			return value == null ? fallback : value;
		}
	}
}
