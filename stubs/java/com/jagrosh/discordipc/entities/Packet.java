// Stand-in for the Discord IPC library (com.jagrosh.discordipc): one IPC frame, its op code and JSON.
package com.jagrosh.discordipc.entities;

import com.google.gson.JsonObject;

public record Packet(int op, JsonObject json) {
	public static final int HANDSHAKE = 0, FRAME = 1, CLOSE = 2, PING = 3, PONG = 4;
}
