package eu.callatec.atlas.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import eu.callatec.atlas.AgoniaAtlasMod;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLContext;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import standin.StandInServer;

/** The stand-in server, and the mod started with the sample config pointing at it, in a temporary game folder. */
final class StandInSetup {
    private StandInSetup() {
    }

    static StandInServer start(Path gameDir) throws IOException {
        System.setProperty("fabric.gameDir", gameDir.toString());
        StandInServer server = StandInServer.start(Path.of("stubs/data"), 0, gameDir);
        SSLContext.setDefault(server.clientContext());
        Path config = gameDir.resolve("config/agonia-atlas.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, Files.readString(Path.of("stubs/agonia-atlas.json")).replace("8443", Integer.toString(server.port())));
        new AgoniaAtlasMod().onInitialize();
        return server;
    }

    /** The sample player the stand-in server lists as online. */
    static LocalPlayer player() {
        UUID id = UUID.fromString("3f1c2a4e-5b6d-4e7f-8a9b-0c1d2e3f4a5b");
        return new LocalPlayer(id, "Steve_Tester", new ClientPacketListener(new GameProfile(id, "Steve_Tester")));
    }

    /** Runs client ticks until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition, Runnable tick) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            tick.run();
            Thread.sleep(20);
        }
    }
}
