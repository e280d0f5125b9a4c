/*
 * Stand-in for the Nokia UI API, written for this project: it covers only
 * what the game calls and draws through an RGB image of MIDP (MicroEmulator's
 * drawRGB ignores the translation and the clip).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Entry point that hands out a DirectGraphics for a Graphics.
 */
public final class DirectUtils {

    private DirectUtils() {
    }

    /**
     * Returns a DirectGraphics that draws on g.
     */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * DirectGraphics over a MIDP Graphics.
     */
    private static final class Direct implements DirectGraphics {

        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void drawPixels(short[] pixels, boolean transparency,
                               int offset, int scanlength, int x, int y,
                               int width, int height, int manipulation,
                               int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException();
            }
            if ((manipulation & ~(FLIP_HORIZONTAL | FLIP_VERTICAL)) != 0) {
                throw new IllegalArgumentException();
            }
            if (width <= 0 || height <= 0) {
                return;
            }
            boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
            int[] argb = new int[width * height];
            int i = 0;
            for (int row = 0; row < height; row++) {
                int srcRow = offset + (flipY ? height - 1 - row : row) * scanlength;
                for (int col = 0; col < width; col++) {
                    int p = pixels[srcRow + (flipX ? width - 1 - col : col)];
                    int a = transparency ? ((p >> 12) & 0xF) * 17 : 0xFF;
                    argb[i++] = (a << 24)
                            | (((p >> 8) & 0xF) * 17 << 16)
                            | (((p >> 4) & 0xF) * 17 << 8)
                            | ((p & 0xF) * 17);
                }
            }
            g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
