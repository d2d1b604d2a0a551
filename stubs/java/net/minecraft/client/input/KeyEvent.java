// Stand-in for Minecraft's KeyEvent (a key press with its GLFW key code), so the mod runs without the game.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
