// Stand-in for Minecraft's Font (measuring only), so the mod runs without the game.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Font {
    // Every character is 6 px wide here, so layouts come out the same on every machine.
    public static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * CHAR_WIDTH;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.clamp(maxWidth / CHAR_WIDTH, 0, text.length()));
    }
}
