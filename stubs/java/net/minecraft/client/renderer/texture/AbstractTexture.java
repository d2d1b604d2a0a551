// Stand-in for Minecraft's AbstractTexture, so the mod runs without the game.
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
