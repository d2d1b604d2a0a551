// Stand-in for Minecraft's NativeImage, so the mod runs without the game.
package com.mojang.blaze3d.platform;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class NativeImage implements AutoCloseable {
    public enum Format { RGBA }

    private final Format format;
    private final int width;
    private final int height;
    private BufferedImage pixels;

    /**
     * useCalloc is ignored in this stub and the pixels always start at zero; the game leaves them
     * unset when it is false.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public static NativeImage read(byte[] bytes) throws IOException {
        return read(new ByteArrayInputStream(bytes));
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) throw new IOException("Could not load image: not a supported image");
        NativeImage image = new NativeImage(Format.RGBA, decoded.getWidth(), decoded.getHeight(), false);
        Graphics2D graphics = image.pixels.createGraphics();
        graphics.drawImage(decoded, 0, 0, null);
        graphics.dispose();
        return image;
    }

    public Format format() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void resizeSubRectTo(int x, int y, int width, int height, NativeImage target) {
        Graphics2D graphics = target.image().createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // Source-over blending here keeps old target pixels under transparent ones; the game's
        // resize overwrites them.
        graphics.drawImage(image(), 0, 0, target.width, target.height, x, y, x + width, y + height, null);
        graphics.dispose();
    }

    @Override
    public void close() {
        pixels = null;
    }

    // Stand-in only: the pixels for GuiGraphicsExtractor.blit; null once closed.
    public BufferedImage pixels() {
        return pixels;
    }

    private BufferedImage image() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }
}
