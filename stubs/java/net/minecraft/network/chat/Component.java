// Stand-in for Minecraft's Component (chat text) and its language lookup, so the mod runs without the game.
package net.minecraft.network.chat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;

public final class Component {
    private static final Gson GSON = new Gson();
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();

    private final String text;
    private final Object[] args;
    private final boolean translatable;

    private Component(String text, Object[] args, boolean translatable) {
        this.text = text;
        this.args = args;
        this.translatable = translatable;
    }

    public static Component translatable(String key, Object... args) {
        return new Component(key, args, true);
    }

    public static Component literal(String text) {
        return new Component(text, new Object[0], false);
    }

    public String getString() {
        if (!translatable) return text;
        // The game looks keys up in its loaded language, which holds its own keys and those of
        // every resource pack; here only the mods' files are read, so any other key comes back as
        // itself.
        String pattern = language(Minecraft.getInstance().getLanguageManager().getSelected()).get(text);
        if (pattern == null) pattern = language("en_us").getOrDefault(text, text);
        if (args.length == 0) return pattern;
        Object[] values = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            values[i] = args[i] instanceof Component component ? component.getString() : String.valueOf(args[i]);
        }
        try {
            return String.format(Locale.ROOT, pattern, values);
        } catch (IllegalFormatException exception) {
            return pattern;
        }
    }

    // assets/<mod id>/lang/<code>.json of every fabric.mod.json on the class path, merged.
    private static Map<String, String> language(String code) {
        return LANGUAGES.computeIfAbsent(code, c -> {
            Map<String, String> translations = new HashMap<>();
            ClassLoader loader = Component.class.getClassLoader();
            try {
                for (URL mod : Collections.list(loader.getResources("fabric.mod.json"))) {
                    String id;
                    try (Reader reader = new InputStreamReader(mod.openStream(), StandardCharsets.UTF_8)) {
                        id = GSON.fromJson(reader, JsonObject.class).get("id").getAsString();
                    }
                    try (InputStream stream = loader.getResourceAsStream("assets/" + id + "/lang/" + c + ".json")) {
                        if (stream == null) continue;
                        translations.putAll(GSON.fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8),
                                new TypeToken<Map<String, String>>() { }.getType()));
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            return translations;
        });
    }
}
