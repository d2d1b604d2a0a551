package eu.callatec.atlas.util;

public final class PngImageValidator {
    private static final byte[] SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
    // Signature, IHDR length and type, 13 data bytes and the CRC.
    private static final int MIN_LENGTH = 8 + 8 + 13 + 4;

    private PngImageValidator() {
    }

    /**
     * Reads only the header, so oversized images are refused before a decoder allocates memory.
     * Throws IllegalArgumentException when the bytes are not an acceptable PNG.
     */
    public static void validate(byte[] png, int maxBytes, int maxWidth, int maxHeight, long maxPixels) {
        if (png == null || png.length == 0) {
            throw new IllegalArgumentException("PNG is empty");
        }
        if (png.length > maxBytes) {
            throw new IllegalArgumentException("PNG exceeds " + maxBytes + " bytes");
        }
        if (png.length < MIN_LENGTH) {
            throw new IllegalArgumentException("PNG is truncated");
        }
        for (int index = 0; index < SIGNATURE.length; index++) {
            if (png[index] != SIGNATURE[index]) {
                throw new IllegalArgumentException("Missing PNG signature");
            }
        }
        if (readInt(png, 8) != 13 || png[12] != 'I' || png[13] != 'H' || png[14] != 'D' || png[15] != 'R') {
            throw new IllegalArgumentException("Missing PNG IHDR chunk");
        }
        long width = readInt(png, 16) & 0xFFFFFFFFL;
        long height = readInt(png, 20) & 0xFFFFFFFFL;
        if (width == 0 || height == 0 || width > maxWidth || height > maxHeight) {
            throw new IllegalArgumentException("PNG size " + width + "x" + height + " not allowed");
        }
        if (width * height > maxPixels) {
            throw new IllegalArgumentException("PNG has too many pixels: " + width * height);
        }
    }

    private static int readInt(byte[] bytes, int offset) {
        return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
                | (bytes[offset + 2] & 0xFF) << 8 | (bytes[offset + 3] & 0xFF);
    }
}
