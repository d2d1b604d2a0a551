/*
 * Walks OfficialMapAuthClient through refused logins away from approved servers, a login on an
 * approved one, ratings, a restart that verifies the saved session, logout, and a saved token the
 * server has revoked. Commands the player sends are recorded by wrapping
 * ClientPacketListener.serverReceiver, and each waiting step ticks the client until the expected
 * state appears.
 */
package eu.callatec.atlas.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.MapApiClient;
import eu.callatec.atlas.api.OfficialMapCredentials;
import eu.callatec.atlas.util.ServerAccessPolicy;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class OfficialMapAuthClientTest {
    private static final String NOVEM_CITY = "minecraft_overworld:novem_city";
    private static final String ITALAS = "minecraft_overworld:italas";

    @Test
    void logsInOnApprovedServerRatesVerifiesStoredSessionAndLogsOut(@TempDir Path dir) throws Exception {
        StandInServer server = StandInSetup.start(dir);
        List<String> commands = new CopyOnWriteArrayList<>();
        // The previous receiver is kept and still called, so the test server still gets every
        // command recorded here.
        BiConsumer<String, String> gameServer = ClientPacketListener.serverReceiver;
        ClientPacketListener.serverReceiver = (name, command) -> {
            commands.add(name + " /" + command);
            gameServer.accept(name, command);
        };
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = StandInSetup.player();
        OfficialMapAuthClient auth = new OfficialMapAuthClient(AgoniaAtlasMod.config());

        // Singleplayer, then another server: refused with a message; no login starts (checked on joining below).
        minecraft.setSingleplayer(true);
        refuseLogin(auth, player, AgoniaAtlasClient.serverAccess(minecraft));
        minecraft.setSingleplayer(false);
        minecraft.setCurrentServer(new ServerData("Other", "other.example"));
        refuseLogin(auth, player, AgoniaAtlasClient.serverAccess(minecraft));

        minecraft.setCurrentServer(new ServerData("Agonia", "first-server.example"));
        ServerAccessPolicy.Access approved = AgoniaAtlasClient.serverAccess(minecraft);
        auth.tick(player, approved);
        // commands is still empty here, so neither refused attempt nor this first tick sent
        // anything.
        assertEquals(OfficialMapAuthClient.State.SIGNED_OUT, auth.snapshot().state());
        assertTrue(commands.isEmpty());
        auth.beginLogin("Steve_Tester", approved);
        // Login runs through a chat command sent as the player; the ticks drive it until the
        // client is signed in.
        StandInSetup.await(auth::signedIn, () -> auth.tick(player, approved));
        assertEquals(1, commands.size());
        assertTrue(commands.getFirst().startsWith("Steve_Tester /atlas login "), commands.getFirst());
        assertEquals(new OfficialMapAuthClient.Snapshot(OfficialMapAuthClient.State.SIGNED_IN, "Steve_Tester", "Inloggad"), auth.snapshot());
        // A successful login writes the session to disk under the player's name.
        OfficialMapCredentials stored = OfficialMapCredentials.load();
        assertTrue(stored.present());
        assertEquals("Steve_Tester", stored.username());

        // 6 is outside 1 to 5, so the client refuses it itself and never starts a request.
        auth.rate(NOVEM_CITY, 6);
        assertEquals("Välj ett giltigt betyg mellan 1 och 5", auth.snapshot().message());
        assertFalse(auth.rating(NOVEM_CITY).loading());
        auth.rate(ITALAS, 3);
        // This marker cannot be rated: the request ends, and the rating state carries the refusal
        // message instead of a score.
        StandInSetup.await(() -> !auth.rating(ITALAS).loading(), () -> auth.tick(player, approved));
        assertEquals(new OfficialMapAuthClient.RatingState(0, -1.0, 0, false, "Markören kan inte betygsättas"), auth.rating(ITALAS));
        auth.close();

        // The next start verifies the stored session before counting as signed in.
        OfficialMapAuthClient next = new OfficialMapAuthClient(AgoniaAtlasMod.config());
        next.tick(player, approved);
        // A fresh client with a saved session checks it on its first tick before counting as
        // signed in.
        assertEquals(OfficialMapAuthClient.State.VERIFYING, next.snapshot().state());
        StandInSetup.await(next::signedIn, () -> next.tick(player, approved));
        assertEquals("Steve_Tester", next.snapshot().username());

        next.logout();
        assertEquals(new OfficialMapAuthClient.Snapshot(OfficialMapAuthClient.State.SIGNED_OUT, null, "Utloggad"), next.snapshot());
        assertFalse(OfficialMapCredentials.load().present());
        // The server revokes the token, so a stored copy of it is dropped at the next verification.
        MapApiClient api = new MapApiClient();
        // Revocation may lag behind logout, so the session endpoint is polled until it calls the
        // token invalid; the plain client reaches the test server over HTTPS because StandInSetup
        // installs its SSL context as the default.
        StandInSetup.await(() -> new String(api.postFormBlocking(server.baseUrl() + "api/atlas/session", Map.of("token", stored.token())).body(),
                StandardCharsets.UTF_8).contains("\"valid\":false"), () -> {});
        // Puts the revoked token back on disk for the third client to verify and drop.
        stored.save();
        OfficialMapAuthClient third = new OfficialMapAuthClient(AgoniaAtlasMod.config());
        StandInSetup.await(() -> !OfficialMapCredentials.load().present(), () -> third.tick(player, approved));
        assertEquals(new OfficialMapAuthClient.Snapshot(OfficialMapAuthClient.State.SIGNED_OUT, null, "Den sparade sessionen har gått ut"), third.snapshot());

        api.close();
        next.close();
        third.close();
        server.stop();
    }

    /**
     * Tries a login on an access that is not approved, waits 200 ms for anything that might start,
     * ticks again, and expects the client still signed out with the refusal message.
     */
    private static void refuseLogin(OfficialMapAuthClient auth, LocalPlayer player, ServerAccessPolicy.Access access) throws InterruptedException {
        auth.tick(player, access);
        auth.beginLogin("Steve_Tester", access);
        Thread.sleep(200);
        auth.tick(player, access);
        assertEquals(new OfficialMapAuthClient.Snapshot(OfficialMapAuthClient.State.SIGNED_OUT, null,
                "Kontofunktioner är bara tillgängliga på godkända multiplayer-servrar"), auth.snapshot());
    }
}
