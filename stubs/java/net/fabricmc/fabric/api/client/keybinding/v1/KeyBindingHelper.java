// Stand-in for Fabric API's KeyBindingHelper, so the mod runs without the game.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.client.KeyMapping;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    // The KeyMapping constructor already makes the mapping reachable by KeyMapping.click.
    public static KeyMapping registerKeyBinding(KeyMapping keyMapping) {
        return keyMapping;
    }
}
