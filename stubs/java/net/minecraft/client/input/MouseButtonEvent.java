// Stand-in for Minecraft's MouseButtonEvent (a mouse press or release at a GUI position), so the mod runs without the game.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) {
    public int button() {
        return buttonInfo.button();
    }
}
