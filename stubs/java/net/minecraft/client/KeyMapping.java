// Stand-in for Minecraft's KeyMapping, so the mod runs without the game.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();

    private final InputConstants.Type type;
    private final int keyCode;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.type = type;
        this.keyCode = keyCode;
        ALL.add(this);
    }

    // Called by the game's keyboard handler for a key pressed while no screen is open.
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : ALL) {
            if (mapping.type == key.getType() && mapping.keyCode == key.getValue()) mapping.clickCount++;
        }
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    // The game lists its categories in the controls screen; here a category only names itself.
    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
