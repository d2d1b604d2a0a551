// Stand-in for the Discord IPC library (com.jagrosh.discordipc): a Discord user.
package com.jagrosh.discordipc.entities;

public record User(String id, String username) {
}
