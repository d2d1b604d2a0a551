// Stand-in for Minecraft's LanguageManager, so the mod runs without the game.
package net.minecraft.client.resources.language;

public class LanguageManager {
    private volatile String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        selected = code;
    }
}
