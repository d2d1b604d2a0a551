/*
 * Starts the mod as Fabric would, running the main entry point and then the client entry point
 * named in fabric.mod.json on the classpath. It then checks the default config written to disk and
 * how the open key behaves. Presses go through KeyMapping.click and only act when END_CLIENT_TICK
 * is fired afterwards. The map opens only once minecraft.player is set, and only for the
 * configured key. start() is public and static so other tests can boot the mod the same way.
 */
package eu.callatec.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.InputConstants;

import eu.callatec.atlas.client.screen.MapScreen;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ModStartTest {
    @Test
    void entryPointsWriteDefaultConfigAndTheConfiguredKeyOpensTheMap(@TempDir Path dir) throws Exception {
        System.setProperty("fabric.gameDir", dir.toString());
        start();

        Path config = dir.resolve("config/agonia-atlas.json");
        // A fresh folder gets a config file that Gson reads back into a record equal to
        // defaults(), so the file holds every field.
        assertEquals(AgoniaAtlasConfig.defaults(), new Gson().fromJson(Files.readString(config), AgoniaAtlasConfig.class));
        assertEquals(AgoniaAtlasConfig.defaults(), AgoniaAtlasMod.config());

        Minecraft minecraft = Minecraft.getInstance();
        InputConstants.Key openKey = InputConstants.getKey(AgoniaAtlasMod.config().openKeybind());
        // Not in a world yet: the press is used up without opening anything.
        KeyMapping.click(openKey);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertNull(minecraft.screen);

        // A LocalPlayer with a null connection is enough for the tick handler to act on presses.
        // Pressing n first shows that only the configured key opens the map.
        minecraft.player = new LocalPlayer(UUID.randomUUID(), "Steve_Tester", null);
        KeyMapping.click(InputConstants.getKey("key.keyboard.n"));
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertNull(minecraft.screen);
        KeyMapping.click(openKey);
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        assertInstanceOf(MapScreen.class, minecraft.screen);

        // Fires the stopping event so listeners registered for client shutdown run before the test
        // ends.
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
    }

    /** Runs the main, then the client entry point of fabric.mod.json, as Fabric does. */
    public static void start() throws Exception {
        // The classes come from fabric.mod.json, so a wrong or renamed entry point in that file
        // fails this test.
        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(ModStartTest.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        ((ModInitializer) create(entrypoints, "main")).onInitialize();
        ((ClientModInitializer) create(entrypoints, "client")).onInitializeClient();
    }

    /**
     * Takes only the first class listed under the given kind and builds it through its no-argument
     * constructor. A missing class or constructor surfaces as a ReflectiveOperationException.
     */
    private static Object create(JsonObject entrypoints, String kind) throws ReflectiveOperationException {
        return Class.forName(entrypoints.getAsJsonArray(kind).get(0).getAsString()).getDeclaredConstructor().newInstance();
    }
}
