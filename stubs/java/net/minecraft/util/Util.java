// Stand-in for Minecraft's Util, so the mod runs without the game.
package net.minecraft.util;

import java.net.URI;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.LINUX;
    }

    public enum OS {
        LINUX;

        public void openUri(URI uri) {
            System.out.println("[open] " + uri);
        }
    }
}
