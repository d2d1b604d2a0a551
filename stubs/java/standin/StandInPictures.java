// Stand-in for the web map's images (squaremap's rendered tiles, its registered icons, a player head service), drawn on request.
package standin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import javax.imageio.ImageIO;

final class StandInPictures {
    private StandInPictures() {
    }

    /** A checkerboard tile with its edges, its zoom and index, and the blocks it covers written on it. */
    static byte[] tile(String world, int zoom, int tileX, int tileY, int size, long minX, long minZ, long blocks) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        Color base = world.contains("nether") ? new Color(0x7A3530) : new Color(0x4F7F45);
        graphics.setColor(((tileX + tileY) & 1) == 0 ? base : base.darker());
        graphics.fillRect(0, 0, size, size);
        graphics.setColor(base.brighter());
        for (int line = size / 4; line < size; line += size / 4) {
            graphics.drawLine(line, 0, line, size);
            graphics.drawLine(0, line, size, line);
        }
        graphics.setColor(Color.BLACK);
        graphics.setStroke(new BasicStroke(3));
        graphics.drawRect(1, 1, size - 3, size - 3);
        text(graphics, 16, 20, 36,
                "zoom " + zoom + "  tile " + tileX + "_" + tileY,
                "x " + minX + " .. " + (minX + blocks - 1),
                "z " + minZ + " .. " + (minZ + blocks - 1));
        graphics.dispose();
        return png(image);
    }

    /** A 32 x 32 badge with the icon id's first letters, coloured by the id. */
    static byte[] icon(String id) {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.getHSBColor((id.hashCode() & 0xFF) / 255.0F, 0.6F, 0.85F));
        graphics.fillRoundRect(1, 1, 30, 30, 10, 10);
        graphics.setColor(Color.BLACK);
        graphics.drawRoundRect(1, 1, 29, 29, 10, 10);
        String letters = id.replaceAll("[^A-Za-z0-9]", "");
        text(graphics, 5, 12, 21, letters.substring(0, Math.min(2, letters.length())).toUpperCase(Locale.ROOT));
        graphics.dispose();
        return png(image);
    }

    /** A 16 x 16 face with hair coloured by the UUID. */
    static byte[] head(String uuid) {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // A real head service crops this face from the player's own skin. Here the skin is never
        // read: the hair colour comes only from the low 8 bits of the UUID string's hash. So one
        // UUID always gives the same face, and different players can share a colour.
        Color hair = Color.getHSBColor((uuid.hashCode() & 0xFF) / 255.0F, 0.7F, 0.6F);
        graphics.setColor(new Color(0xD8A47F));
        graphics.fillRect(0, 0, 16, 16);
        graphics.setColor(hair);
        graphics.fillRect(0, 0, 16, 4);
        graphics.fillRect(0, 4, 2, 4);
        graphics.fillRect(14, 4, 2, 4);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(3, 8, 3, 2);
        graphics.fillRect(10, 8, 3, 2);
        graphics.setColor(new Color(0x3B2A80));
        graphics.fillRect(4, 8, 2, 2);
        graphics.fillRect(10, 8, 2, 2);
        graphics.setColor(new Color(0x7A4A3A));
        graphics.fillRect(5, 12, 6, 2);
        graphics.dispose();
        return png(image);
    }

    /** A front view: the head over a shirt, arms and legs. */
    static byte[] body(String uuid) {
        BufferedImage image = new BufferedImage(32, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        try {
            graphics.drawImage(ImageIO.read(new ByteArrayInputStream(head(uuid))), 8, 0, null);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        graphics.setColor(Color.getHSBColor((uuid.hashCode() >>> 8 & 0xFF) / 255.0F, 0.6F, 0.7F));
        graphics.fillRect(8, 16, 16, 24);
        graphics.setColor(new Color(0xD8A47F));
        graphics.fillRect(0, 16, 8, 24);
        graphics.fillRect(24, 16, 8, 24);
        graphics.setColor(new Color(0x2E3A8C));
        graphics.fillRect(8, 40, 16, 24);
        graphics.dispose();
        return png(image);
    }

    /** Lines of text with a shadow. */
    private static void text(Graphics2D graphics, int x, int fontSize, int firstBaseline, String... lines) {
        try {
            graphics.setFont(new Font(Font.MONOSPACED, Font.BOLD, fontSize));
            int baseline = firstBaseline;
            for (String line : lines) {
                graphics.setColor(Color.BLACK);
                graphics.drawString(line, x + 1, baseline + 1);
                graphics.setColor(Color.WHITE);
                graphics.drawString(line, x, baseline);
                baseline += fontSize + 6;
            }
        } catch (RuntimeException | Error ignored) {
            // AWT throws errors, not exceptions, on a machine without fonts: the picture then has no text.
        }
    }

    private static byte[] png(BufferedImage image) {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            ImageIO.write(image, "png", output);
            return output.toByteArray();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
