// Stand-in for Minecraft's TextureManager, so the mod runs without the game.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
    private final Set<Identifier> missing = new HashSet<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture previous = byPath.put(id, texture);
        if (previous != null && previous != texture) previous.close();
    }

    public void release(Identifier id) {
        AbstractTexture texture = byPath.remove(id);
        if (texture != null) texture.close();
    }

    // Like the game, an unregistered id is loaded from assets/<namespace>/<path> on the class path;
    // a missing one gives null here (the game would show its missing-texture pattern), except the
    // game's own textures ("minecraft"), which the game holds: a plain placeholder stands in for them.
    public AbstractTexture getTexture(Identifier id) {
        AbstractTexture texture = byPath.get(id);
        if (texture != null || missing.contains(id)) return texture;
        String resource = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream stream = TextureManager.class.getClassLoader().getResourceAsStream(resource)) {
            if (stream == null && !"minecraft".equals(id.getNamespace())) {
                missing.add(id);
                return null;
            }
            texture = new DynamicTexture(id::toString, stream != null ? NativeImage.read(stream) : placeholder());
        } catch (IOException exception) {
            System.err.println("Failed to load texture " + resource + ": " + exception);
            missing.add(id);
            return null;
        }
        byPath.put(id, texture);
        return texture;
    }

    private static NativeImage placeholder() {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA, 1, 1, false);
        image.pixels().setRGB(0, 0, 0xFFF800F8);
        return image;
    }
}
