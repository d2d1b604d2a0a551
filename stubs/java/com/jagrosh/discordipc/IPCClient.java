// Stand-in for the Discord IPC library (com.jagrosh.discordipc): a client of Discord's local IPC socket.
package com.jagrosh.discordipc;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jagrosh.discordipc.entities.Packet;
import com.jagrosh.discordipc.entities.RichPresence;
import com.jagrosh.discordipc.entities.pipe.PipeStatus;
import com.jagrosh.discordipc.exceptions.NoDiscordClientException;

import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;

public final class IPCClient {
	private final long clientId;
	private volatile IPCListener listener = new IPCListener() {
	};
	private volatile PipeStatus status = PipeStatus.UNINITIALIZED;
	private volatile SocketChannel channel;

	public IPCClient(long clientId) {
		this.clientId = clientId;
	}

	public void setListener(IPCListener listener) {
		this.listener = listener;
	}

	public PipeStatus getStatus() {
		return status;
	}

	public void connect() throws NoDiscordClientException {
		status = PipeStatus.CONNECTING;
		channel = openSocket();
		try {
			JsonObject handshake = new JsonObject();
			handshake.addProperty("v", 1);
			handshake.addProperty("client_id", Long.toUnsignedString(clientId));
			write(new Packet(Packet.HANDSHAKE, handshake));
			Packet reply = read();
			if (reply.op() != Packet.FRAME || !"READY".equals(string(reply.json(), "evt"))) {
				throw new IOException("Discord refused the handshake: " + reply.json());
			}
			listener.onPacketReceived(this, reply);
		} catch (IOException exception) {
			status = PipeStatus.DISCONNECTED;
			closeChannel();
			throw new UncheckedIOException(exception);
		}
		status = PipeStatus.CONNECTED;
		listener.onReady(this);
		Thread reader = new Thread(this::readLoop, "discord-ipc-reader");
		reader.setDaemon(true);
		reader.start();
	}

	/** A null presence clears the activity. */
	public void sendRichPresence(RichPresence presence) {
		JsonObject args = new JsonObject();
		args.addProperty("pid", ProcessHandle.current().pid());
		args.add("activity", presence == null ? JsonNull.INSTANCE : presence.toJson());
		JsonObject command = new JsonObject();
		command.addProperty("cmd", "SET_ACTIVITY");
		command.add("args", args);
		command.addProperty("nonce", UUID.randomUUID().toString());
		try {
			write(new Packet(Packet.FRAME, command));
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	public void close() {
		if (status != PipeStatus.CONNECTED) {
			return;
		}
		// Set first so the reader thread takes the closed channel for our own close, not a drop.
		status = PipeStatus.CLOSED;
		try {
			write(new Packet(Packet.CLOSE, new JsonObject()));
		} catch (IOException ignored) {
			// The pipe is being closed anyway.
		}
		closeChannel();
	}

	/**
	 * Only Unix domain sockets under XDG_RUNTIME_DIR, TMPDIR and /tmp are tried here, while the
	 * real Discord IPC library also opens Windows named pipes.
	 */
	private static SocketChannel openSocket() throws NoDiscordClientException {
		for (String dir : new String[] {System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR"), "/tmp"}) {
			if (dir == null || dir.isEmpty()) {
				continue;
			}
			for (int i = 0; i < 10; i++) {
				Path path = Path.of(dir, "discord-ipc-" + i);
				SocketChannel channel = null;
				try {
					channel = SocketChannel.open(StandardProtocolFamily.UNIX);
					channel.connect(UnixDomainSocketAddress.of(path));
					return channel;
				} catch (IOException exception) {
					// Missing or stale socket: try the next one.
					try {
						if (channel != null) {
							channel.close();
						}
					} catch (IOException ignored) {
					}
				}
			}
		}
		throw new NoDiscordClientException();
	}

	private void readLoop() {
		try {
			while (true) {
				Packet packet = read();
				switch (packet.op()) {
					case Packet.PING -> write(new Packet(Packet.PONG, packet.json()));
					case Packet.CLOSE -> {
						if (status == PipeStatus.CONNECTED) {
							status = PipeStatus.CLOSED;
							closeChannel();
							listener.onClose(this, packet.json());
						}
						return;
					}
					// Every other frame goes to onPacketReceived. This stub never calls
					// onActivityJoin, onActivitySpectate or onActivityJoinRequest, which the real
					// library calls for the matching Discord events.
					default -> listener.onPacketReceived(this, packet);
				}
			}
		} catch (IOException | RuntimeException exception) {
			if (status == PipeStatus.CONNECTED) {
				status = PipeStatus.DISCONNECTED;
				closeChannel();
				listener.onDisconnect(this, exception);
			}
		}
	}

	private synchronized void write(Packet packet) throws IOException {
		byte[] body = packet.json().toString().getBytes(StandardCharsets.UTF_8);
		ByteBuffer buffer = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(packet.op()).putInt(body.length).put(body).flip();
		while (buffer.hasRemaining()) {
			channel.write(buffer);
		}
		listener.onPacketSent(this, packet);
	}

	private Packet read() throws IOException {
		ByteBuffer header = readFully(8).order(ByteOrder.LITTLE_ENDIAN);
		int op = header.getInt();
		int length = header.getInt();
		if (length < 0 || length > 1 << 20) {
			throw new IOException("Bad IPC frame length " + length);
		}
		String body = StandardCharsets.UTF_8.decode(readFully(length)).toString();
		return new Packet(op, JsonParser.parseString(body).getAsJsonObject());
	}

	private ByteBuffer readFully(int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer) < 0) {
				throw new EOFException("Discord IPC pipe closed");
			}
		}
		return buffer.flip();
	}

	private void closeChannel() {
		try {
			channel.close();
		} catch (IOException ignored) {
		}
	}

	private static String string(JsonObject json, String key) {
		return json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : null;
	}
}
