// Stand-in for the Discord IPC library (com.jagrosh.discordipc): the activity types the mod uses.
package com.jagrosh.discordipc.entities;

public enum ActivityType {
	Playing(0);

	public final int id;

	ActivityType(int id) {
		this.id = id;
	}
}
