// Stand-in for the Discord IPC library (com.jagrosh.discordipc): the state of the IPC pipe.
package com.jagrosh.discordipc.entities.pipe;

public enum PipeStatus {
	UNINITIALIZED, CONNECTING, CONNECTED, CLOSED, DISCONNECTED
}
