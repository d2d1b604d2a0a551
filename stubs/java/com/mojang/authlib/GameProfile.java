// Stand-in for Mojang authlib's GameProfile, so the mod runs without the game.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
