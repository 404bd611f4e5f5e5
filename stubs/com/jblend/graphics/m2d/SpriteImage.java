// Stand-in for JBlend's SpriteImage (the phone maker's API): decodes an 8-bit, bottom-up BMP into ARGB pixels.
package com.jblend.graphics.m2d;

public class SpriteImage {
    final int width, height;
    final int[] pixels;

    public SpriteImage(byte[] bmp) {
        width = readInt(bmp, 18);
        height = readInt(bmp, 22);
        int palette = 14 + readInt(bmp, 14);
        int data = readInt(bmp, 10);
        int stride = (width + 3) & ~3;
        pixels = new int[width * height];
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++) {
                int p = palette + 4 * (bmp[data + (height - 1 - y) * stride + x] & 0xFF);
                pixels[y * width + x] = 0xFF000000 | (bmp[p + 2] & 0xFF) << 16 | (bmp[p + 1] & 0xFF) << 8 | bmp[p] & 0xFF;
            }
    }

    private static int readInt(byte[] b, int i) {
        return b[i] & 0xFF | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | b[i + 3] << 24;
    }
}
