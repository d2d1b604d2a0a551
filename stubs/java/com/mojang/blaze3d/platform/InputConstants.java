// Stand-in for Minecraft's InputConstants (GLFW key codes), so the mod runs without the game.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

public final class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_DOWN = 264;
    public static final int KEY_UP = 265;
    public static final int KEY_EQUALS = 61;
    public static final int KEY_MINUS = 45;
    public static final int KEY_ADD = 334;
    public static final int KEY_SUBTRACT = 333;
    public static final int MOUSE_BUTTON_LEFT = 0;
    public static final int MOUSE_BUTTON_RIGHT = 1;

    private static final Map<String, Key> NAMED = new HashMap<>();

    static {
        for (char c = 'a'; c <= 'z'; c++) named("key.keyboard." + c, Type.KEYSYM, Character.toUpperCase(c));
        for (char c = '0'; c <= '9'; c++) named("key.keyboard." + c, Type.KEYSYM, c);
        named("key.keyboard.space", Type.KEYSYM, 32);
        named("key.keyboard.minus", Type.KEYSYM, KEY_MINUS);
        named("key.keyboard.equal", Type.KEYSYM, KEY_EQUALS);
        named("key.keyboard.escape", Type.KEYSYM, KEY_ESCAPE);
        named("key.keyboard.enter", Type.KEYSYM, KEY_RETURN);
        named("key.keyboard.backspace", Type.KEYSYM, KEY_BACKSPACE);
        named("key.keyboard.right", Type.KEYSYM, KEY_RIGHT);
        named("key.keyboard.left", Type.KEYSYM, KEY_LEFT);
        named("key.keyboard.down", Type.KEYSYM, KEY_DOWN);
        named("key.keyboard.up", Type.KEYSYM, KEY_UP);
        named("key.keyboard.keypad.add", Type.KEYSYM, KEY_ADD);
        named("key.keyboard.keypad.subtract", Type.KEYSYM, KEY_SUBTRACT);
        named("key.mouse.left", Type.MOUSE, MOUSE_BUTTON_LEFT);
        named("key.mouse.right", Type.MOUSE, MOUSE_BUTTON_RIGHT);
        named("key.mouse.middle", Type.MOUSE, 2);
    }

    private InputConstants() {
    }

    private static void named(String name, Type type, int value) {
        NAMED.put(name, new Key(name, type, value));
    }

    /**
     * Only the names registered in the static block resolve, and any other name throws, whereas
     * the game's InputConstants also resolves the many other keyboard and mouse key names it
     * defines.
     */
    public static Key getKey(String name) {
        Key key = NAMED.get(name);
        if (key == null) throw new IllegalArgumentException("Unknown key name: " + name);
        return key;
    }

    public enum Type { KEYSYM, MOUSE }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
