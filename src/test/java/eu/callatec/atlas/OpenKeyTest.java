/*
 * Checks that the open key can be a mouse button and that an unknown key name makes M open the
 * map. Each case writes a config holding only openKeybind and then reruns both entry points
 * through ModStartTest.start.
 */
package eu.callatec.atlas;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import eu.callatec.atlas.client.screen.MapScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OpenKeyTest {
    @Test
    void aMouseButtonOpensTheMapAndAnUnknownKeyNameFallsBackToM(@TempDir Path dir) throws Exception {
        System.setProperty("fabric.gameDir", dir.toString());
        Minecraft.getInstance().player = new LocalPlayer(UUID.randomUUID(), "Steve_Tester", null);
        // With the middle button configured, M no longer opens the map.
        start(dir, "key.mouse.middle");
        assertFalse(opens("key.keyboard.m"));
        assertTrue(opens("key.mouse.middle"));
        // notakey is not a key name InputConstants knows, so the configured key falls back to M.
        start(dir, "key.keyboard.notakey");
        assertTrue(opens("key.keyboard.m"));
    }

    private static void start(Path dir, String openKey) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/agonia-atlas.json"), "{\"openKeybind\": \"" + openKey + "\"}");
        ModStartTest.start();
    }

    /** Presses the key with no screen open; whether the map opened. */
    private static boolean opens(String key) {
        Minecraft minecraft = Minecraft.getInstance();
        // Clearing the screen first means a MapScreen afterwards can only come from this press.
        minecraft.setScreen(null);
        KeyMapping.click(InputConstants.getKey(key));
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
        return minecraft.screen instanceof MapScreen;
    }
}
