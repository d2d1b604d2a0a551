/*
 * Publishes the local player's Discord Rich Presence while they are connected to a server whose
 * access policy allows authentication. The game side calls tick, which builds a DesiredPresence
 * from the player's dimension, position and nearby official map markers and stores it in volatile
 * fields. scheduleSync then hands the work to a single daemon thread, which connects over Discord
 * IPC, sends the presence and records what was published. An atomic flag keeps at most one sync
 * queued, while a revision counter and connection-context leases let each finished task notice
 * changes made during its run. Listener callbacks react to pipe loss, and close stops the worker
 * and the pipe.
 */
package eu.callatec.atlas.client;

import com.google.gson.JsonObject;
import com.jagrosh.discordipc.IPCClient;
import com.jagrosh.discordipc.IPCListener;
import com.jagrosh.discordipc.entities.ActivityType;
import com.jagrosh.discordipc.entities.Packet;
import com.jagrosh.discordipc.entities.RichPresence;
import com.jagrosh.discordipc.entities.User;
import com.jagrosh.discordipc.entities.pipe.PipeStatus;
import com.jagrosh.discordipc.exceptions.NoDiscordClientException;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.MapRepository;
import eu.callatec.atlas.client.screen.AtlasSettingsStore;
import eu.callatec.atlas.util.ConnectionContextGate;
import eu.callatec.atlas.util.DiscordPresenceLocationResolver;
import eu.callatec.atlas.util.ServerAccessPolicy;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

public final class DiscordRichPresenceClient implements AutoCloseable {
	private static final String CONFIG_RESOURCE = "/assets/agonia_atlas/discord.properties";
	/**
	 * Minimum gap between two publishes of a changed presence while connected; forced updates
	 * ignore it.
	 */
	private static final long UPDATE_INTERVAL_MILLIS = 15_000L;
	/**
	 * Wait after a failed connect or a dropped pipe before tick or a follow-up may try again.
	 */
	private static final long RECONNECT_INTERVAL_MILLIS = 15_000L;

	private final DiscordApplication application;
	/**
	 * One thread means synchronizePresence never overlaps itself; the daemon flag keeps it from
	 * holding the JVM open on exit.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "agonia-atlas-discord");
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * True from the moment a task is queued until it finishes, so repeated ticks cannot pile up
	 * tasks.
	 */
	private final AtomicBoolean syncScheduled = new AtomicBoolean();
	/**
	 * Bumped on settings changes and on leaving an active state; a task compares it with the value
	 * it was scheduled under to decide on a follow-up.
	 */
	private final AtomicLong controlRevision = new AtomicLong();
	/**
	 * Holds the current connection key; snapshots taken at schedule time let the worker refuse to
	 * publish once the player has left or switched servers.
	 */
	private final ConnectionContextGate presenceContexts = new ConnectionContextGate();

	private volatile AtlasSettingsStore.Settings settings;
	private volatile DiscordPresenceStatus status;
	private volatile DesiredPresence desiredPresence;
	/**
	 * Null when nothing is shown; compared with desiredPresence to detect changes.
	 */
	private volatile DesiredPresence lastPublishedPresence;
	private volatile IPCClient ipcClient;
	/**
	 * Long.MAX_VALUE after a LinkageError, which stops every later reconnect.
	 */
	private volatile long nextConnectAttemptMillis;
	private volatile long lastPublishedAtMillis;
	/**
	 * Starts true so the first active tick publishes at once instead of waiting for the interval.
	 */
	private volatile boolean forceUpdate = true;
	private volatile boolean closed;
	/**
	 * Read and written only inside tick, unlike the volatile fields shared with the worker.
	 */
	private String activeServerAddress;
	private long sessionStartedEpochSeconds;

	public DiscordRichPresenceClient() {
		this.application = DiscordApplication.load();
		this.settings = AtlasSettingsStore.load();
		// Mirrors the first checks of tick so the status is meaningful before the first tick runs.
		this.status = settings.discordRichPresenceEnabled()
			? application.configured() ? DiscordPresenceStatus.WAITING_FOR_AGONIA : DiscordPresenceStatus.APPLICATION_ID_MISSING
			: DiscordPresenceStatus.DISABLED;
	}

	public void tick(Minecraft minecraft, MapRepository repository, ServerAccessPolicy.Access access) {
		if (closed) {
			return;
		}
		LocalPlayer player = minecraft.player;
		// A null key (no player, or authentication not allowed) marks the context inactive and
		// invalidates earlier leases.
		var accessContext = presenceContexts.update(player != null && access.authenticationAllowed() ? access.connectionKey() : null);
		AtlasSettingsStore.Settings currentSettings = settings;
		if (!currentSettings.discordRichPresenceEnabled()) {
			deactivate(DiscordPresenceStatus.DISABLED);
			return;
		}
		if (!application.configured()) {
			deactivate(DiscordPresenceStatus.APPLICATION_ID_MISSING);
			return;
		}
		// Resetting the session here makes a later rejoin start a fresh elapsed-time counter.
		if (!accessContext.active()) {
			activeServerAddress = null;
			sessionStartedEpochSeconds = 0L;
			deactivate(DiscordPresenceStatus.WAITING_FOR_AGONIA);
			return;
		}

		String serverAddress = accessContext.connectionKey();
		// A different server key restarts the timer, e.g. joining at epoch 1700 makes Discord
		// count from 1700, and forces an immediate publish.
		if (!serverAddress.equals(activeServerAddress)) {
			activeServerAddress = serverAddress;
			sessionStartedEpochSeconds = Instant.now().getEpochSecond();
			forceUpdate = true;
		}

		DesiredPresence nextPresence = buildPresence(player, repository, currentSettings);
		desiredPresence = nextPresence;
		long now = System.currentTimeMillis();
		boolean disconnected = !isConnected();
		boolean changed = !nextPresence.equals(lastPublishedPresence);
		// While connected with a changed presence last published 10 s ago, nothing is scheduled;
		// at 15 s it is due.
		boolean updateDue = forceUpdate || (disconnected && now >= nextConnectAttemptMillis)
			|| (!disconnected && changed && now - lastPublishedAtMillis >= UPDATE_INTERVAL_MILLIS);
		if (updateDue) {
			// CONNECTING is shown only when a connect attempt is actually about to run.
			if (disconnected) {
				status = DiscordPresenceStatus.CONNECTING;
			}
			scheduleSync();
		}
	}

	/**
	 * Null is ignored; the revision bump makes an in-flight task schedule another pass with the
	 * new settings.
	 */
	public void updateSettings(AtlasSettingsStore.Settings settings) {
		if (settings == null) {
			return;
		}
		this.settings = settings.sanitized();
		forceUpdate = true;
		controlRevision.incrementAndGet();
	}

	public DiscordPresenceStatus status() {
		return status;
	}

	@Override
	public void close() {
		closed = true;
		// Clearing the context before shutting down means a task still running fails its permits
		// check and does not publish.
		presenceContexts.update(null);
		desiredPresence = null;
		executor.shutdownNow();
		closeIpcClient();
	}

	/**
	 * Leaves the pipe closing to the worker; a sync is queued only if a client exists to close.
	 */
	private void deactivate(DiscordPresenceStatus inactiveStatus) {
		if (desiredPresence != null) {
			controlRevision.incrementAndGet();
		}
		desiredPresence = null;
		forceUpdate = false;
		status = inactiveStatus;
		if (ipcClient != null) {
			scheduleSync();
		}
	}

	/**
	 * Text is Swedish, matching the rest of the presence; coordinates and place names appear only
	 * when map location sharing is enabled.
	 */
	private DesiredPresence buildPresence(LocalPlayer player, MapRepository repository, AtlasSettingsStore.Settings currentSettings) {
		String worldId = squaremapWorldId(player);
		String dimension = dimensionLabel(worldId);
		// floor keeps negative positions correct: -0.5 becomes -1, not 0 as a plain cast would
		// give.
		int x = (int) Math.floor(player.getX());
		int z = (int) Math.floor(player.getZ());
		DiscordPresenceLocationResolver.NearbyLocation nearby = currentSettings.discordShowMapLocation()
			? DiscordPresenceLocationResolver.findNearbyLocation(repository.getOfficialMarkers(), worldId, player.getX(), player.getZ()).orElse(null)
			: null;

		String details;
		String state;
		if (!currentSettings.discordShowMapLocation()) {
			details = "Spelar med Agonia Atlas";
			state = "Agonia Atlas";
		} else {
			details = nearby == null
				? "Utforskar " + dimension
				: "Utforskar " + nearby.name();
			if (currentSettings.discordShowExactCoordinates()) {
				// For example "Nether · X: 120, Z: -45".
				state = "%s · X: %d, Z: %d".formatted(dimension, x, z);
			} else if (nearby != null) {
				String locationKind = nearby.kind() == DiscordPresenceLocationResolver.LocationKind.CAPITAL ? "Huvudstad" : "Stad";
				state = locationKind + " · " + dimension;
			} else {
				state = "Agonia SMP";
			}
		}
		boolean showLocation = currentSettings.discordShowMapLocation();

		return new DesiredPresence(
			trimDiscordText(details),
			trimDiscordText(state),
			showLocation ? application.imageFor(worldId) : null,
			showLocation ? dimension : null,
			sessionStartedEpochSeconds
		);
	}

	/**
	 * Captures the context and revision at schedule time so the task can later tell whether
	 * anything moved on while it ran.
	 */
	private void scheduleSync() {
		if (closed || !syncScheduled.compareAndSet(false, true)) {
			return;
		}
		var scheduledContext = presenceContexts.snapshot();
		long scheduledControlRevision = controlRevision.get();
		try {
			executor.execute(() -> {
				try {
					synchronizePresence(scheduledContext);
				} finally {
					syncScheduled.set(false);
					// The flag is cleared before rescheduling so the nested call's compareAndSet
					// can succeed.
					if (!closed && (!presenceContexts.isCurrent(scheduledContext)
						|| controlRevision.get() != scheduledControlRevision || shouldScheduleFollowUp())) {
						scheduleSync();
					}
				}
			});
		} catch (RejectedExecutionException exception) {
			syncScheduled.set(false);
			if (!closed) {
				AgoniaAtlasMod.LOGGER.debug("Discord presence task rejected during shutdown", exception);
			}
		}
	}

	/**
	 * Decides whether a finished task should run again without waiting for a tick: to tear down a
	 * presence that is no longer wanted, to retry a due connection, or to publish a pending
	 * change.
	 */
	private boolean shouldScheduleFollowUp() {
		DesiredPresence target = desiredPresence;
		if (Objects.equals(target, lastPublishedPresence)) {
			return false;
		}
		if (target == null) {
			return ipcClient != null || lastPublishedPresence != null;
		}
		long now = System.currentTimeMillis();
		if (!isConnected()) {
			return now >= nextConnectAttemptMillis;
		}
		return forceUpdate || now - lastPublishedAtMillis >= UPDATE_INTERVAL_MILLIS;
	}

	/**
	 * The checks repeat after ensureConnected because connecting blocks, and the player may
	 * disconnect or change settings meanwhile.
	 */
	private void synchronizePresence(ConnectionContextGate.Lease scheduledContext) {
		if (closed) {
			return;
		}
		DesiredPresence target = desiredPresence;
		if (target == null) {
			closeIpcClient();
			lastPublishedPresence = null;
			return;
		}
		if (!presenceContexts.permits(scheduledContext)) {
			closeIpcClient();
			lastPublishedPresence = null;
			return;
		}

		try {
			IPCClient client = ensureConnected();
			target = desiredPresence;
			if (closed || target == null || !presenceContexts.permits(scheduledContext)) {
				closeIpcClient();
				lastPublishedPresence = null;
				return;
			}
			client.sendRichPresence(target.toRichPresence());
			lastPublishedPresence = target;
			lastPublishedAtMillis = System.currentTimeMillis();
			forceUpdate = false;
			status = DiscordPresenceStatus.CONNECTED;
		} catch (NoDiscordClientException exception) {
			nextConnectAttemptMillis = System.currentTimeMillis() + RECONNECT_INTERVAL_MILLIS;
			status = DiscordPresenceStatus.DISCORD_NOT_RUNNING;
			discardIpcClient();
		} catch (RuntimeException exception) {
			nextConnectAttemptMillis = System.currentTimeMillis() + RECONNECT_INTERVAL_MILLIS;
			status = DiscordPresenceStatus.ERROR;
			discardIpcClient();
			if (!closed) {
				AgoniaAtlasMod.LOGGER.warn("Discord Rich Presence update failed", exception);
			}
		} catch (LinkageError error) {
			// A missing optional library will not appear later, so retries are disabled for the
			// rest of the session.
			nextConnectAttemptMillis = Long.MAX_VALUE;
			status = DiscordPresenceStatus.ERROR;
			discardIpcClient();
			forceUpdate = false;
			if (!closed) {
				AgoniaAtlasMod.LOGGER.error("Discord Rich Presence is unavailable because an optional library could not be loaded", error);
			}
		}
	}

	/**
	 * The new client is stored before connect so listener callbacks fired during connect see it as
	 * current.
	 */
	private IPCClient ensureConnected() throws NoDiscordClientException {
		IPCClient current = ipcClient;
		if (current != null && current.getStatus() == PipeStatus.CONNECTED) {
			return current;
		}
		discardIpcClient();
		IPCClient replacement = new IPCClient(application.applicationId());
		replacement.setListener(new PresenceListener());
		ipcClient = replacement;
		replacement.connect();
		return replacement;
	}

	private boolean isConnected() {
		IPCClient current = ipcClient;
		return current != null && current.getStatus() == PipeStatus.CONNECTED;
	}

	/**
	 * The field is cleared before closing, so disconnect callbacks triggered by close do not find
	 * this client as current.
	 */
	private void closeIpcClient() {
		IPCClient current = ipcClient;
		ipcClient = null;
		if (current == null) {
			return;
		}
		try {
			if (current.getStatus() == PipeStatus.CONNECTED) {
				current.close();
			}
		} catch (RuntimeException | LinkageError exception) {
			AgoniaAtlasMod.LOGGER.debug("Discord IPC close failed", exception);
		}
	}

	private void discardIpcClient() {
		closeIpcClient();
		ipcClient = null;
	}

	/**
	 * Vanilla dimensions map to fixed ids; other dimensions are canonicalized by the resolver.
	 */
	private static String squaremapWorldId(LocalPlayer player) {
		var dimension = player.level().dimension();
		if (dimension == Level.OVERWORLD) {
			return "minecraft_overworld";
		}
		if (dimension == Level.NETHER) {
			return "minecraft_the_nether";
		}
		if (dimension == Level.END) {
			return "minecraft_the_end";
		}
		return DiscordPresenceLocationResolver.canonicalWorldId(dimension.identifier().toString());
	}

	/**
	 * Any world other than the Nether or End, including modded ones, is labelled Overworld.
	 */
	private static String dimensionLabel(String worldId) {
		return switch (worldId) {
			case "minecraft_the_nether" -> "Nether";
			case "minecraft_the_end" -> "End";
			default -> "Overworld";
		};
	}

	/**
	 * Keeps text within 128 characters: a 200-character string becomes its first 125 characters
	 * plus "...", exactly 128.
	 */
	private static String trimDiscordText(String value) {
		if (value != null && value.length() > 128) {
			return value.substring(0, 125) + "...";
		}
		return value;
	}

	/**
	 * Record equality is what tick and shouldScheduleFollowUp use to decide whether the presence
	 * changed.
	 */
	private record DesiredPresence(
		String details,
		String state,
		String image,
		String imageTooltip,
		long sessionStartedEpochSeconds
	) {
		RichPresence toRichPresence() {
			RichPresence.Builder builder = new RichPresence.Builder()
				.setActivityType(ActivityType.Playing)
				.setDetails(details)
				.setState(state)
				.setStartTimestamp(sessionStartedEpochSeconds);
			// A blank image name, such as an unset property, leaves the presence without a large
			// image.
			if (image != null && !image.isBlank() && imageTooltip != null && !imageTooltip.isBlank()) {
				builder.setLargeImageWithTooltip(image, imageTooltip);
			}
			return builder.build();
		}
	}

	private record DiscordApplication(
		long applicationId,
		String overworldImage,
		String netherImage,
		String endImage
	) {
		/**
		 * A system property overrides the file; with neither, the id is "0" and the application
		 * counts as unconfigured, as it does for unparseable text.
		 */
		static DiscordApplication load() {
			Properties properties = new Properties();
			try (InputStream stream = DiscordRichPresenceClient.class.getResourceAsStream(CONFIG_RESOURCE)) {
				if (stream != null) {
					properties.load(stream);
				}
			} catch (IOException exception) {
				AgoniaAtlasMod.LOGGER.warn("Failed to load Discord Rich Presence configuration", exception);
			}
			String configuredId = System.getProperty(
				"agonia_atlas.discordApplicationId",
				properties.getProperty("applicationId", "0")
			);
			long applicationId;
			try {
				applicationId = Long.parseUnsignedLong(configuredId.trim());
			} catch (NumberFormatException exception) {
				applicationId = 0L;
			}
			return new DiscordApplication(
				applicationId,
				properties.getProperty("overworldImage", ""),
				properties.getProperty("netherImage", ""),
				properties.getProperty("endImage", "")
			);
		}

		boolean configured() {
			// Unsigned ids above Long.MAX_VALUE parse to negative values and so also count as
			// unconfigured.
			return applicationId > 0L;
		}

		String imageFor(String worldId) {
			// A null world id falls back to the overworld image.
			return switch (Objects.requireNonNullElse(worldId, "")) {
				case "minecraft_the_nether" -> netherImage;
				case "minecraft_the_end" -> endImage;
				default -> overworldImage;
			};
		}
	}

	/**
	 * Only ready, close and disconnect events matter here; the rest are ignored.
	 */
	private final class PresenceListener implements IPCListener {
		@Override
		public void onPacketSent(IPCClient client, Packet packet) {
		}

		@Override
		public void onPacketReceived(IPCClient client, Packet packet) {
		}

		@Override
		public void onActivityJoin(IPCClient client, String secret) {
		}

		@Override
		public void onActivitySpectate(IPCClient client, String secret) {
		}

		@Override
		public void onActivityJoinRequest(IPCClient client, String secret, User user) {
		}

		@Override
		public void onReady(IPCClient client) {
			if (!closed && desiredPresence != null) {
				status = DiscordPresenceStatus.CONNECTED;
			}
		}

		@Override
		public void onClose(IPCClient client, JsonObject json) {
			handleDisconnect(client);
		}

		@Override
		public void onDisconnect(IPCClient client, Throwable throwable) {
			handleDisconnect(client);
		}

		private void handleDisconnect(IPCClient client) {
			// The identity check keeps a late callback from an already replaced client from
			// clearing the newer one.
			if (ipcClient == client) {
				ipcClient = null;
			}
			if (!closed && desiredPresence != null) {
				nextConnectAttemptMillis = System.currentTimeMillis() + RECONNECT_INTERVAL_MILLIS;
				status = DiscordPresenceStatus.DISCORD_NOT_RUNNING;
			}
		}
	}
}
