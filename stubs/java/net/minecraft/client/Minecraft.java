// Stand-in for Minecraft's client (Minecraft.getInstance()), so the mod runs without the game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    private final TextureManager textureManager = new TextureManager();
    private final LanguageManager languageManager = new LanguageManager();
    /**
     * The GUI size is fixed here; the game's follows the window and GUI scale.
     */
    private final Window window = new Window(640, 360);
    private volatile ServerData currentServer;
    private volatile boolean singleplayer;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /**
     * A null screen just closes in this stub; the game opens its title screen instead when no
     * world is loaded.
     */
    public void setScreen(Screen newScreen) {
        if (screen != null && newScreen != screen) screen.removed();
        Screen old = screen;
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(window.getGuiScaledWidth(), window.getGuiScaledHeight());
            System.out.println("[screen] opened " + newScreen.getClass().getSimpleName());
        } else if (old != null) {
            System.out.println("[screen] closed");
        }
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean isSingleplayer() {
        return singleplayer;
    }

    // Stand-in only: the start sets what joining a server or a singleplayer world would.
    public void setCurrentServer(ServerData server) {
        currentServer = server;
    }

    public void setSingleplayer(boolean singleplayer) {
        this.singleplayer = singleplayer;
    }

    public Window getWindow() {
        return window;
    }
}
