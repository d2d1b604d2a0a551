/*
 * Sets up the client once at game start. It builds one repository, three texture managers, an
 * account client and a Rich Presence client, keeps them in static fields, and registers the
 * open-map key. On each client tick it turns queued presses of that key into a map screen, then
 * passes the current server access first to the account client and then to the presence client.
 * When the client stops, each of these objects is shut down or closed. The static accessors return
 * the fields as they are, so they give null until onInitializeClient has run.
 */
package eu.callatec.atlas.client;

import com.mojang.blaze3d.platform.InputConstants;

import eu.callatec.atlas.AgoniaAtlasConfig;
import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.AgoniaMapRepository;
import eu.callatec.atlas.client.render.MarkerIconTextureManager;
import eu.callatec.atlas.client.render.PlayerHeadTextureManager;
import eu.callatec.atlas.client.render.TileTextureManager;
import eu.callatec.atlas.client.screen.AtlasSettingsStore;
import eu.callatec.atlas.client.screen.MapScreen;
import eu.callatec.atlas.util.ServerAccessPolicy;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.Identifier;

/**
 * Client entry point: owns the repository, the texture managers, the account client and Rich
 * Presence for the whole game session, and opens the map on its key.
 */
public final class AgoniaAtlasClient implements ClientModInitializer {
    /**
     * Shared by every map screen: the tick handler gives this same instance to each MapScreen it
     * opens, and the stop handler shuts it down.
     */
    private static AgoniaMapRepository repository;
    private static TileTextureManager textureManager;
    private static PlayerHeadTextureManager playerHeadTextureManager;
    private static MarkerIconTextureManager markerIconTextureManager;
    private static OfficialMapAuthClient officialMapAuthClient;
    private static DiscordRichPresenceClient discordRichPresence;

    @Override
    public void onInitializeClient() {
        repository = new AgoniaMapRepository(AgoniaAtlasMod.config());
        textureManager = new TileTextureManager();
        playerHeadTextureManager = new PlayerHeadTextureManager();
        markerIconTextureManager = new MarkerIconTextureManager();
        officialMapAuthClient = new OfficialMapAuthClient(AgoniaAtlasMod.config());
        discordRichPresence = new DiscordRichPresenceClient();

        InputConstants.Key openKey = openKey(AgoniaAtlasMod.config().openKeybind());
        // The mapping is registered in its own category under the mod's namespace, using the key
        // resolved just above.
        KeyMapping openMapKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.agonia_atlas.open_map",
            openKey.getType(),
            openKey.getValue(),
            KeyMapping.Category.register(Identifier.fromNamespaceAndPath(AgoniaAtlasMod.MOD_ID, "atlas"))
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every click queued since the last tick, but only the first can open
            // a screen, because after that client.screen is no longer null.
            while (openMapKey.consumeClick()) {
                if (client.player != null && client.screen == null) {
                    client.setScreen(new MapScreen(repository));
                }
            }
            // Access is resolved once per tick and the same value goes to both clients, so they
            // act on the same server state within a tick.
            ServerAccessPolicy.Access access = serverAccess(client);
            officialMapAuthClient.tick(client.player, access);
            discordRichPresence.tick(client, repository, access);
        });
        // The repository stops first, then each texture manager releases its textures through the
        // client, and last the account and presence clients close.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            repository.shutdown();
            textureManager.close(client);
            playerHeadTextureManager.close(client);
            markerIconTextureManager.close(client);
            officialMapAuthClient.close();
            discordRichPresence.close();
        });
    }

    // The config checks only the name's shape; a name the game doesn't know falls back to the default key.
    private static InputConstants.Key openKey(String name) {
        try {
            return InputConstants.getKey(name);
        } catch (IllegalArgumentException exception) {
            AgoniaAtlasMod.LOGGER.warn("Unknown open-map key {}, using the default", name);
            return InputConstants.getKey(AgoniaAtlasConfig.defaults().openKeybind());
        }
    }

    public static TileTextureManager textureManager() {
        return textureManager;
    }

    public static PlayerHeadTextureManager playerHeadTextureManager() {
        return playerHeadTextureManager;
    }

    public static MarkerIconTextureManager markerIconTextureManager() {
        return markerIconTextureManager;
    }

    public static OfficialMapAuthClient officialMapAuthClient() {
        return officialMapAuthClient;
    }

    public static DiscordRichPresenceClient discordRichPresence() {
        return discordRichPresence;
    }

    /**
     * Public so other code applies the same rule; without a current server entry, a null address
     * goes to the policy together with the singleplayer flag.
     */
    public static ServerAccessPolicy.Access serverAccess(Minecraft client) {
        ServerData server = client.getCurrentServer();
        return ServerAccessPolicy.resolve(server == null ? null : server.ip, client.isSingleplayer());
    }

    /**
     * Forwards settings changed in the map screen to the presence client; this needs
     * onInitializeClient to have run, since the field is set there.
     */
    public static void updateDiscordRichPresenceSettings(AtlasSettingsStore.Settings settings) {
        discordRichPresence.updateSettings(settings);
    }
}
