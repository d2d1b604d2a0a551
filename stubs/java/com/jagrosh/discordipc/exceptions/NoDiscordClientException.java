// Stand-in for the Discord IPC library (com.jagrosh.discordipc): no Discord IPC socket could be opened.
package com.jagrosh.discordipc.exceptions;

public class NoDiscordClientException extends Exception {
	public NoDiscordClientException() {
		super("No Discord IPC socket (discord-ipc-0..9) accepted a connection");
	}
}
