// Stand-in for Minecraft's GuiGraphicsExtractor (GUI drawing), so the mod runs without the game: it draws into an image.
package net.minecraft.client.gui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private static final java.awt.Font TEXT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9);

    private final BufferedImage image;
    private final Graphics2D graphics;
    private final Deque<Rectangle> scissors = new ArrayDeque<>();

    public GuiGraphicsExtractor(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        graphics = image.createGraphics();
        graphics.setComposite(AlphaComposite.SrcOver);
        graphics.setFont(TEXT_FONT);
    }

    public int guiWidth() {
        return image.getWidth();
    }

    public int guiHeight() {
        return image.getHeight();
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        graphics.setColor(new Color(argb, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void outline(int x, int y, int width, int height, int argb) {
        fill(x, y, x + width, y + 1, argb);
        fill(x, y + height - 1, x + width, y + height, argb);
        fill(x, y + 1, x + 1, y + height - 1, argb);
        fill(x + width - 1, y + 1, x + width, y + height - 1, argb);
    }

    // u and v are fractions of the texture; a mod texture that is neither registered nor on the class path draws nothing.
    public void blit(Identifier texture, int x1, int y1, int x2, int y2, float u0, float u1, float v0, float v1) {
        if (!(Minecraft.getInstance().getTextureManager().getTexture(texture) instanceof DynamicTexture dynamic)
                || dynamic.getPixels() == null || dynamic.getPixels().pixels() == null) {
            return;
        }
        BufferedImage source = dynamic.getPixels().pixels();
        int w = source.getWidth();
        int h = source.getHeight();
        graphics.drawImage(source, x1, y1, x2, y2,
                Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h), null);
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        // As in the game, a colour with zero alpha draws nothing.
        if (text == null || (argb >>> 24) == 0) return;
        try {
            if (shadow) drawChars(text, x + 1, y + 1, (argb & 0xFF000000) | ((argb & 0xFCFCFC) >> 2));
            drawChars(text, x, y, argb);
        } catch (RuntimeException | Error exception) {
            // No usable AWT font on this machine: the text is left out, the rest of the frame is drawn.
        }
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    private void drawChars(String text, int x, int y, int argb) {
        graphics.setColor(new Color(argb, true));
        for (int i = 0; i < text.length(); i++) {
            // Each character gets its own 6 px cell so the drawing matches Font.width, whereas the
            // game's glyphs vary in width.
            graphics.drawString(String.valueOf(text.charAt(i)), x + i * Font.CHAR_WIDTH, y + 8);
        }
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, Math.max(0, x2 - x1), Math.max(0, y2 - y1));
        if (!scissors.isEmpty()) area = area.intersection(scissors.peek());
        scissors.push(area);
        graphics.setClip(area);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) throw new IllegalStateException("Scissor stack underflow");
        scissors.pop();
        graphics.setClip(scissors.peek());
    }

    // Stand-in only: writes the frame as a PNG.
    public void save(Path file) {
        try {
            Path parent = file.toAbsolutePath().getParent();
            Files.createDirectories(parent);
            ImageIO.write(image, "png", file.toFile());
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
