// Stand-in for the game's start and client loop (Fabric Loader and Minecraft), so the mod runs without the game.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.ProxySelector;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import javax.net.ssl.SSLContext;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * Runs the mod without the game: it starts a local server, sets the JVM's default SSL context and
 * proxy selector to that server, creates and runs the mod's entrypoints, and joins the server. It
 * then reads commands from standard input on a daemon thread and replays them, one batch per 50 ms
 * tick, as input events on the current screen.
 */
public final class StandInStart {
    private static final String SERVER_ADDRESS = "first-server.example";
    private static final GameProfile PROFILE = new GameProfile(UUID.fromString("3f1c2a4e-5b6d-4e7f-8a9b-0c1d2e3f4a5b"), "Steve_Tester");
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);
    private static final int DRAG_STEPS = 8;

    private final Minecraft minecraft = Minecraft.getInstance();
    private final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    private StandInServer server;
    private BiConsumer<String, String> agoniaReceiver;
    private GuiGraphicsExtractor frame;
    private int mouseX;
    private int mouseY;
    private int ticksToWait;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        // The mod logs each fetch at debug level, which shows what it loads from the server.
        System.setProperty("org.slf4j.simpleLogger.log.agonia_atlas", "debug");
        new StandInStart().run();
    }

    private void run() throws Exception {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        Files.createDirectories(gameDir);
        server = StandInServer.start(Path.of("stubs/data"), 8443, gameDir);
        agoniaReceiver = ClientPacketListener.serverReceiver;
        SSLContext.setDefault(server.clientContext());
        ProxySelector.setDefault(server.proxySelector());
        Path config = FabricLoader.getInstance().getConfigDir().resolve("agonia-atlas.json");
        if (Files.notExists(config)) Files.copy(Path.of("stubs/agonia-atlas.json"), config);
        try {
            for (Object entrypoint : entrypoints("main")) ((ModInitializer) entrypoint).onInitialize();
            for (Object entrypoint : entrypoints("client")) ((ClientModInitializer) entrypoint).onInitializeClient();
            connect(new ServerData("Agonia", SERVER_ADDRESS), false);
            minecraft.player.setPos(120, 70, -40);
            Thread reader = new Thread(this::readInput, "stand-in stdin");
            reader.setDaemon(true);
            reader.start();
            loop();
        } catch (Throwable throwable) {
            // The game would crash here too; the server's threads must not keep the JVM alive.
            throwable.printStackTrace();
            server.stop();
            System.exit(1);
        }
    }

    /**
     * Reads each entry only as a plain class name and builds it with its no-argument constructor,
     * whereas Fabric Loader also accepts entries written as objects with an adapter and a value,
     * and field or method references written with "::". Such entries would fail here, in
     * getAsString or Class.forName.
     */
    private static List<Object> entrypoints(String kind) throws Exception {
        List<Object> instances = new ArrayList<>();
        for (URL url : Collections.list(StandInStart.class.getClassLoader().getResources("fabric.mod.json"))) {
            JsonObject mod;
            try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                mod = JsonParser.parseReader(reader).getAsJsonObject();
            }
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                instances.add(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance());
            }
        }
        return instances;
    }

    // Leaving a world closes the screen; joining one gives a new connection and player.
    // Commands reach the stand-in Agonia server only on its address.
    private void connect(ServerData serverData, boolean singleplayer) {
        LocalPlayer old = minecraft.player;
        minecraft.setScreen(null);
        minecraft.setCurrentServer(serverData);
        minecraft.setSingleplayer(singleplayer);
        ClientPacketListener.serverReceiver = serverData != null && serverData.ip.equalsIgnoreCase(SERVER_ADDRESS) ? agoniaReceiver : null;
        if (serverData == null && !singleplayer) {
            minecraft.player = null;
            return;
        }
        minecraft.player = new LocalPlayer(PROFILE.id(), PROFILE.name(), new ClientPacketListener(PROFILE));
        if (old != null) {
            minecraft.player.setPos(old.getX(), old.getY(), old.getZ());
            minecraft.player.setDimension(old.level().dimension());
        }
    }

    private void readInput() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) commands.add(line);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        commands.add("quit");
    }

    private void loop() throws InterruptedException {
        long nextTick = System.nanoTime();
        while (true) {
            while (ticksToWait == 0 && !commands.isEmpty()) handle(commands.poll().strip());
            // The game ticks the screen before Fabric's END_CLIENT_TICK, which runs at the end of the client tick.
            if (minecraft.screen != null) minecraft.screen.tick();
            // Only END_CLIENT_TICK is fired; Fabric's START_CLIENT_TICK is never invoked by this
            // loop, so listeners registered there do not run.
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
            // Draws exactly one frame per tick, whereas the game draws frames at its own rate,
            // independent of the 20 ticks a second.
            renderFrame();
            if (ticksToWait > 0) ticksToWait--;
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            if (wait > 0) TimeUnit.NANOSECONDS.sleep(wait);
            else nextTick = System.nanoTime();
        }
    }

    private void renderFrame() {
        frame = new GuiGraphicsExtractor(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        // Where the world would be behind the screen.
        frame.fill(0, 0, frame.guiWidth(), frame.guiHeight(), 0xFF303840);
        if (minecraft.screen != null) minecraft.screen.extractRenderState(frame, mouseX, mouseY, 0.0f);
    }

    // Moves the mouse and lets a frame be drawn there, as the game draws frames between input events.
    private void moveMouse(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
        renderFrame();
    }

    private void handle(String line) {
        if (line.isEmpty() || line.startsWith("#")) return;
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                case "key" -> pressKey(word(words, 1).contains(".") ? words[1] : "key.keyboard." + words[1]);
                case "type" -> {
                    String text = line.substring(4).strip();
                    for (int i = 0; i < text.length() && minecraft.screen != null; i++) minecraft.screen.charTyped(new CharacterEvent(text.charAt(i)));
                }
                case "click" -> {
                    double x = number(words, 1);
                    double y = number(words, 2);
                    int button = words.length > 3 && words[3].equals("right") ? 1 : 0;
                    moveMouse(x, y);
                    if (minecraft.screen != null) minecraft.screen.mouseClicked(mouse(x, y, button), false);
                    // The press may have closed or replaced the screen; the release goes to the one open now.
                    if (minecraft.screen != null) minecraft.screen.mouseReleased(mouse(x, y, button));
                }
                case "drag" -> drag(number(words, 1), number(words, 2), number(words, 3), number(words, 4));
                case "scroll" -> {
                    double x = number(words, 1);
                    double y = number(words, 2);
                    double amount = number(words, 3);
                    moveMouse(x, y);
                    if (minecraft.screen != null) minecraft.screen.mouseScrolled(x, y, 0.0, amount);
                }
                case "tick" -> ticksToWait = words.length > 1 ? (int) number(words, 1) : 1;
                case "shot" -> {
                    Path file = Path.of(word(words, 1));
                    renderFrame();
                    try {
                        frame.save(file);
                    } catch (UncheckedIOException exception) {
                        throw new BadCommand("cannot write " + file + ": " + exception.getCause());
                    }
                    System.out.println("[shot] " + file.toAbsolutePath());
                }
                case "player" -> movePlayer(words);
                case "server" -> connect(new ServerData(word(words, 1), words[1]), false);
                case "singleplayer" -> connect(null, true);
                case "none" -> connect(null, false);
                case "lang" -> minecraft.getLanguageManager().setSelected(word(words, 1));
                case "quit" -> quit();
                default -> throw new BadCommand("unknown command");
            }
        } catch (BadCommand exception) {
            // Only the command's own mistakes land here; an exception from the mod ends the run, as a crash would.
            System.err.println("[start] bad command '" + line + "': " + exception.getMessage());
        }
    }

    private static String word(String[] words, int index) {
        if (index >= words.length) throw new BadCommand("missing argument");
        return words[index];
    }

    private static double number(String[] words, int index) {
        try {
            return Double.parseDouble(word(words, index));
        } catch (NumberFormatException exception) {
            throw new BadCommand("not a number: " + words[index]);
        }
    }

    private void pressKey(String name) {
        InputConstants.Key key;
        try {
            key = InputConstants.getKey(name);
        } catch (IllegalArgumentException exception) {
            throw new BadCommand(exception.getMessage());
        }
        Screen screen = minecraft.screen;
        if (screen == null) {
            KeyMapping.click(key);
            return;
        }
        screen.keyPressed(new KeyEvent(key.getValue(), 0, 0));
        // A letter, a digit or the space bar also types its character, as the game's char callback does.
        String last = name.substring(name.lastIndexOf('.') + 1);
        char typed = last.equals("space") ? ' ' : last.length() == 1 ? last.charAt(0) : 0;
        if (typed != 0 && minecraft.screen != null) minecraft.screen.charTyped(new CharacterEvent(typed));
    }

    private void drag(double x1, double y1, double x2, double y2) {
        moveMouse(x1, y1);
        if (minecraft.screen == null) return;
        minecraft.screen.mouseClicked(mouse(x1, y1, 0), false);
        double lastX = x1;
        double lastY = y1;
        for (int step = 1; step <= DRAG_STEPS && minecraft.screen != null; step++) {
            double x = x1 + (x2 - x1) * step / DRAG_STEPS;
            double y = y1 + (y2 - y1) * step / DRAG_STEPS;
            minecraft.screen.mouseDragged(mouse(x, y, 0), x - lastX, y - lastY);
            lastX = x;
            lastY = y;
            moveMouse(x, y);
        }
        if (minecraft.screen != null) minecraft.screen.mouseReleased(mouse(x2, y2, 0));
    }

    private static MouseButtonEvent mouse(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }

    private void movePlayer(String[] words) {
        LocalPlayer player = minecraft.player;
        if (player == null) throw new BadCommand("not in a world");
        double x = number(words, 1);
        double z = number(words, 2);
        ResourceKey<Level> dimension = words.length < 4 ? player.level().dimension() : switch (words[3]) {
            case "overworld" -> Level.OVERWORLD;
            case "the_nether" -> Level.NETHER;
            case "the_end" -> Level.END;
            default -> throw new BadCommand("unknown dimension " + words[3]);
        };
        player.setPos(x, player.getY(), z);
        if (dimension != player.level().dimension()) player.setDimension(dimension);
    }

    private void quit() {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(minecraft);
        server.stop();
        System.exit(0);
    }

    private static final class BadCommand extends RuntimeException {
        BadCommand(String message) {
            super(message, null, false, false);
        }
    }
}
