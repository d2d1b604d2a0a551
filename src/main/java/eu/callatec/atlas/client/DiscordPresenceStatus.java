package eu.callatec.atlas.client;

/**
 * What the Rich Presence client is doing, shown in the map screen's settings.
 */
public enum DiscordPresenceStatus {
	DISABLED,
	APPLICATION_ID_MISSING,
	WAITING_FOR_AGONIA,
	CONNECTING,
	CONNECTED,
	DISCORD_NOT_RUNNING,
	ERROR
}
