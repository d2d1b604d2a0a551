// Stand-in for Fabric API's KeyMappingHelper, so the mod runs without the game.
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {
    }

    // The KeyMapping constructor already makes the mapping reachable by KeyMapping.click.
    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        return keyMapping;
    }
}
