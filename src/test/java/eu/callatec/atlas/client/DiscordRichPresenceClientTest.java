/*
 * Runs DiscordRichPresenceClient against a local listener on the Discord IPC socket path, which
 * answers the handshake and queues every frame it receives. The test ticks the client while
 * changing server, position, settings and whether a player exists, then reads the queued
 * SET_ACTIVITY frames and the client's status. The repository must hold the official markers
 * first, since the place named in the activity comes from them.
 */
package eu.callatec.atlas.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.api.AgoniaMapRepository;
import eu.callatec.atlas.client.screen.AtlasSettingsStore;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class DiscordRichPresenceClientTest {
	/**
	 * One received frame: its op code and JSON body; op -1 with a null body marks a connection
	 * that ended.
	 */
	private record Frame(int op, JsonObject json) {
	}

	@Test
	void publishesLocationOnApprovedServerClearsWhenPlayerLeavesAndStatusFollows(@TempDir Path dir) throws Exception {
		StandInServer server = StandInSetup.start(dir);
		// Set before the client is built so it has an application id to use.
		System.setProperty("agonia_atlas.discordApplicationId", "1234567890");
		AgoniaMapRepository repository = new AgoniaMapRepository(AgoniaAtlasMod.config());
		repository.refreshAll(false);
		StandInSetup.await(() -> !repository.getOfficialMarkers().isEmpty(), () -> {});

		// Path.of throws if XDG_RUNTIME_DIR is unset, so the test needs that variable.
		Path socket = Path.of(System.getenv("XDG_RUNTIME_DIR"), "discord-ipc-0");
		Files.createDirectories(socket.getParent());
		// Binding fails while a file exists at the path, so a socket left by an earlier run is
		// removed first.
		Files.deleteIfExists(socket);
		ServerSocketChannel discord = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(socket));
		BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
		// A daemon thread does not keep the JVM alive while the listener is blocked in accept.
		Thread.ofPlatform().daemon().start(() -> serve(discord, frames));

		Minecraft minecraft = Minecraft.getInstance();
		minecraft.player = StandInSetup.player();
		minecraft.player.setPos(810.5, 64, -1590.2);
		DiscordRichPresenceClient presence = new DiscordRichPresenceClient();
		AtlasSettingsStore.Settings location = AtlasSettingsStore.Settings.defaults().withDiscordShowMapLocation(true);
		presence.updateSettings(location);
		// serverAccess is read again on each run, so each setCurrentServer below takes effect on
		// the next tick.
		Runnable tick = () -> presence.tick(minecraft, repository, AgoniaAtlasClient.serverAccess(minecraft));

		minecraft.setCurrentServer(new ServerData("Other", "other.example"));
		tick.run();
		// The server is not approved, so the client keeps waiting and sends no frame.
		assertEquals(DiscordPresenceStatus.WAITING_FOR_AGONIA, presence.status());

		// Next to Novem City, the official "capital" marker.
		minecraft.setCurrentServer(new ServerData("Agonia", "first-server.example"));
		tick.run();
		JsonObject activity = nextActivity(frames);
		assertEquals("Utforskar Novem City", activity.get("details").getAsString());
		assertEquals("Huvudstad · Overworld", activity.get("state").getAsString());
		StandInSetup.await(() -> presence.status() == DiscordPresenceStatus.CONNECTED, () -> {});
		// Lets the sync that sent it finish; one still running when the settings change below sends
		// once more, and may send the older activity and clear the forced update.
		Thread.sleep(200);

		presence.updateSettings(location.withDiscordShowExactCoordinates(true));
		minecraft.player.setDimension(Level.NETHER);
		minecraft.player.setPos(-5.5, 64, 3.2);
		tick.run();
		activity = nextActivity(frames);
		assertEquals("Utforskar Nether", activity.get("details").getAsString());
		// Exact coordinates are floored: -5.5 becomes -6 and 3.2 becomes 3.
		assertEquals("Nether · X: -6, Z: 3", activity.get("state").getAsString());

		// Closing the pipe is what clears the activity in Discord.
		minecraft.player = null;
		tick.run();
		assertEquals(DiscordPresenceStatus.WAITING_FOR_AGONIA, presence.status());
		// With no player the client ends the connection; the next frame is op 2 rather than
		// another activity.
		assertEquals(2, next(frames).op());

		discord.close();
		Files.delete(socket);
		minecraft.player = StandInSetup.player();
		// With the listener closed and its socket deleted, each reconnect attempt made by the
		// ticks fails until the status becomes DISCORD_NOT_RUNNING.
		StandInSetup.await(() -> presence.status() == DiscordPresenceStatus.DISCORD_NOT_RUNNING, tick);

		presence.close();
		repository.shutdown();
		server.stop();
	}

	private static Frame next(BlockingQueue<Frame> frames) throws InterruptedException {
		// Waits up to 20 seconds and fails the test with a message rather than returning null.
		Frame frame = frames.poll(20, TimeUnit.SECONDS);
		assertNotNull(frame, "no frame from the client");
		return frame;
	}

	private static JsonObject nextActivity(BlockingQueue<Frame> frames) throws InterruptedException {
		Frame frame = next(frames);
		// A new connection opens with an op 0 handshake before any activity, so one such frame is
		// skipped.
		if (frame.op() == 0) {
			frame = next(frames);
		}
		assertEquals(1, frame.op());
		assertEquals("SET_ACTIVITY", frame.json().get("cmd").getAsString());
		return frame.json().getAsJsonObject("args").getAsJsonObject("activity");
	}

	/** Discord's side of the IPC socket: answers the handshake and records every frame; op -1 marks a closed pipe. */
	private static void serve(ServerSocketChannel discord, BlockingQueue<Frame> frames) {
		// Serves one connection at a time and accepts the next when it ends; once the channel is
		// closed, accept throws, a -1 frame is queued and the loop stops.
		while (discord.isOpen()) {
			try (SocketChannel channel = discord.accept()) {
				while (true) {
					// Each frame is an 8-byte little-endian header, op then body length, followed
					// by a UTF-8 JSON body of that length.
					ByteBuffer header = read(channel, 8);
					int op = header.getInt();
					String body = StandardCharsets.UTF_8.decode(read(channel, header.getInt())).toString();
					frames.add(new Frame(op, JsonParser.parseString(body).getAsJsonObject()));
					if (op == 0) {
						// Every handshake is answered with a READY dispatch in an op 1 frame,
						// after which the client sends its activities.
						byte[] ready = "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{}}".getBytes(StandardCharsets.UTF_8);
						ByteBuffer reply = ByteBuffer.allocate(8 + ready.length).order(ByteOrder.LITTLE_ENDIAN);
						channel.write(reply.putInt(1).putInt(ready.length).put(ready).flip());
					}
				}
			} catch (IOException exception) {
				frames.add(new Frame(-1, null));
			}
		}
	}

	private static ByteBuffer read(SocketChannel channel, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		while (buffer.hasRemaining()) {
			// A negative read means the peer closed; the EOFException thrown here is caught in
			// serve and recorded as op -1.
			if (channel.read(buffer) < 0) {
				throw new EOFException();
			}
		}
		return buffer.flip();
	}
}
