package eu.callatec.atlas;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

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
    private final Minecraft minecraft = Minecraft.getInstance();

    @Test
    void aMouseButtonOpensTheMapAndAnUnknownKeyNameFallsBackToM(@TempDir Path dir) throws Exception {
        System.setProperty("fabric.gameDir", dir.toString());
        minecraft.player = new LocalPlayer(UUID.randomUUID(), "Steve_Tester", null);
        start(dir, "key.mouse.middle");
        press("key.keyboard.m");
        assertNull(minecraft.screen);
        press("key.mouse.middle");
        assertInstanceOf(MapScreen.class, minecraft.screen);

        minecraft.setScreen(null);
        start(dir, "key.keyboard.notakey");
        press("key.keyboard.m");
        assertInstanceOf(MapScreen.class, minecraft.screen);
    }

    private static void start(Path dir, String openKey) throws Exception {
        Path config = dir.resolve("config/agonia-atlas.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "{\"openKeybind\": \"" + openKey + "\"}");
        ModStartTest.start();
    }

    private void press(String key) {
        KeyMapping.click(InputConstants.getKey(key));
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
    }
}
