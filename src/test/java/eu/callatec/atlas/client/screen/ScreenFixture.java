package eu.callatec.atlas.client.screen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;

import eu.callatec.atlas.AgoniaAtlasMod;
import eu.callatec.atlas.ModStartTest;
import eu.callatec.atlas.api.MapRepository;
import eu.callatec.atlas.client.render.OverlayRenderer.HitTarget;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.net.ssl.SSLContext;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * The mod started as the stand-in start does, against the stand-in server serving a copy of the sample data
 * (tests may edit it), with Steve_Tester at 120, -40 in the overworld of first-server.example; input goes to
 * the open screen and every tick draws a frame, as in the game.
 */
final class ScreenFixture {
    static final UUID STEVE = UUID.fromString("3f1c2a4e-5b6d-4e7f-8a9b-0c1d2e3f4a5b");
    final Minecraft mc = Minecraft.getInstance();
    final Path data;
    final StandInServer server;
    GuiGraphicsExtractor frame;
    List<String> drawn = List.of();
    int mouseX = -1;
    int mouseY = -1;

    ScreenFixture(Path gameDir) throws Exception {
        System.setProperty("fabric.gameDir", gameDir.toString());
        data = gameDir.resolve("data");
        try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
            for (Path file : files.toList()) {
                Files.copy(file, data.resolve(Path.of("stubs/data").relativize(file).toString()));
            }
        }
        server = StandInServer.start(data, 0, gameDir);
        SSLContext.setDefault(server.clientContext());
        ProxySelector.setDefault(server.proxySelector());
        Path config = gameDir.resolve("config/agonia-atlas.json");
        Files.createDirectories(config.getParent());
        Files.writeString(config, Files.readString(Path.of("stubs/agonia-atlas.json")).replace("8443", "" + server.port()));
        ModStartTest.start();
        mc.setCurrentServer(new ServerData("Agonia", "first-server.example"));
        mc.player = new LocalPlayer(STEVE, "Steve_Tester", new ClientPacketListener(new GameProfile(STEVE, "Steve_Tester")));
        mc.player.setPos(120, 70, -40);
    }

    /** A screen test class: one fixture in its own game folder, and each test on a freshly reset map. */
    abstract static class Base {
        static final String OVERWORLD = "minecraft_overworld";
        @TempDir
        static Path dir;
        static ScreenFixture game;
        MapScreenController map;

        @BeforeAll
        static void start() throws Exception {
            game = new ScreenFixture(dir);
        }

        @AfterAll
        static void stop() {
            game.stop();
        }

        @BeforeEach
        void open() throws IOException {
            map = game.reset();
        }
    }

    /** Presses the configured map key with no screen open, and waits for the map to be shown. */
    void open() {
        KeyMapping.click(InputConstants.getKey(AgoniaAtlasMod.config().openKeybind()));
        tick(1);
        waitUntil(() -> controller().zoom() != Integer.MIN_VALUE && !hits().isEmpty());
        // The screen lays out its controls again every ten ticks, with the data that has come in.
        tick(10);
    }

    void close() {
        if (mc.screen != null) key(InputConstants.KEY_ESCAPE);
    }

    /** Closes the map, forgets the saved view and settings, puts Steve back at 120, -40 in the overworld and opens the map. */
    MapScreenController reset() throws IOException {
        close();
        Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("agonia-atlas-view-state.json"));
        Files.deleteIfExists(FabricLoader.getInstance().getConfigDir().resolve("agonia-atlas-settings.json"));
        mc.player.setPos(120, 70, -40);
        mc.player.setDimension(Level.OVERWORLD);
        open();
        return controller();
    }

    /** World, camera centre and zoom. */
    List<Object> view() {
        MapScreenController map = controller();
        return List.of(map.selectedWorld(), map.cameraCenterX(), map.cameraCenterZ(), map.zoom());
    }

    void stop() {
        mc.setScreen(null);
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(mc);
        server.stop();
    }

    /** The game ticks the screen, then Fabric's END_CLIENT_TICK, then draws a frame. */
    void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            if (mc.screen != null) mc.screen.tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(mc);
            render();
        }
    }

    /** Draws a frame, keeping the text drawn on it. */
    void render() {
        List<String> text = new ArrayList<>();
        frame = new GuiGraphicsExtractor(640, 360) {
            @Override
            public void text(Font font, String string, int x, int y, int argb, boolean shadow) {
                text.add(string);
                super.text(font, string, x, y, argb, shadow);
            }
        };
        if (mc.screen != null) mc.screen.extractRenderState(frame, mouseX, mouseY, 0);
        drawn = text;
    }

    void waitUntil(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            tick(1);
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    /** Clicks the first control whose label starts with the text. */
    void click(String label) {
        AbstractWidget widget = mc.screen.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().startsWith(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no control " + label + " in " + labels()));
        clickAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    List<String> labels() {
        return mc.screen.children().stream().map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
    }

    /** Where the marker or player with this label or name was drawn last. */
    HitTarget hit(String name) {
        return hits().stream().filter(h -> name.equals(name(h.payload()))).findFirst()
                .orElseThrow(() -> new AssertionError("not drawn: " + name));
    }

    void clickOn(String name, int button) {
        HitTarget hit = hit(name);
        clickAt(hit.x() + hit.width() / 2.0, hit.y() + hit.height() / 2.0, button);
    }

    static String name(MapScreenController.SelectedMarker selection) {
        return switch (selection) {
            case MapScreenController.SelectedMarker.MarkerSelection marker -> marker.marker().label();
            case MapScreenController.SelectedMarker.PlayerSelection player -> player.player().name();
            case null -> null;
        };
    }

    void clickAt(double x, double y, int button) {
        moveMouse(x, y);
        mc.screen.mouseClicked(mouse(x, y, button), false);
        if (mc.screen != null) mc.screen.mouseReleased(mouse(x, y, button));
        render();
    }

    void drag(double x1, double y1, double x2, double y2) {
        moveMouse(x1, y1);
        mc.screen.mouseClicked(mouse(x1, y1, 0), false);
        mc.screen.mouseDragged(mouse(x2, y2, 0), x2 - x1, y2 - y1);
        mc.screen.mouseReleased(mouse(x2, y2, 0));
        render();
    }

    static MouseButtonEvent mouse(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }

    void scroll(double x, double y, double amount) {
        moveMouse(x, y);
        mc.screen.mouseScrolled(x, y, 0, amount);
    }

    void moveMouse(double x, double y) {
        mouseX = (int) x;
        mouseY = (int) y;
        render();
    }

    void key(int keyCode) {
        mc.screen.keyPressed(new KeyEvent(keyCode, 0, 0));
        render();
    }

    /** Clicks into the search box, empties it and types the text, each key pressed (as its GLFW code) before its character. */
    void search(String text) {
        clickAt(10, 8, 0);
        for (int i = 0; i < 64; i++) key(InputConstants.KEY_BACKSPACE);
        for (char c : text.toCharArray()) {
            mc.screen.keyPressed(new KeyEvent(Character.toUpperCase(c), 0, 0));
            mc.screen.charTyped(new CharacterEvent(c));
        }
        render();
    }

    /** The labels of the sidebar's or settings' rows, below the tabs. */
    List<String> rows() {
        List<String> labels = mc.screen.children().stream().map(AbstractWidget.class::cast).filter(w -> w.getX() >= mapRight())
                .map(w -> w.getMessage().getString()).toList();
        return labels.subList(labels.indexOf("Economy") + 1, labels.size());
    }

    /** The frame's text as one string, so wrapped lines read as the sentence they came from. */
    String text() {
        return String.join(" ", drawn);
    }

    MapScreenController controller() {
        return (MapScreenController) field(mc.screen, "controller");
    }

    MapRepository repository() {
        return (MapRepository) field(mc.screen, "repository");
    }

    @SuppressWarnings("unchecked")
    List<HitTarget> hits() {
        return (List<HitTarget>) field(mc.screen, "hits");
    }

    int pixel(int x, int y) {
        return ((BufferedImage) field(frame, "image")).getRGB(x, y);
    }

    int mapTop() {
        return (int) field(mc.screen, "mapTop");
    }

    int mapRight() {
        return (int) field(mc.screen, "mapRight");
    }

    static Object field(Object owner, String name) {
        try {
            Class<?> type = owner.getClass();
            while (Stream.of(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name))) type = type.getSuperclass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
