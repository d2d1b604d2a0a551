// Stand-in for Minecraft's CharacterEvent (a typed character), so the mod runs without the game.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint) {
}
