// Stand-in for Minecraft's MouseButtonInfo, so the mod runs without the game.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
