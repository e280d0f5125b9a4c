/*
 * Stand-in for the Nokia UI API, written for this project: it covers only
 * what the game calls and draws through an RGB image of MIDP.
 */
package com.nokia.mid.ui;

/**
 * Pixel drawing on a Graphics, as far as the game uses it.
 */
public interface DirectGraphics {

    /** Manipulation: mirror the drawn block left to right. */
    int FLIP_HORIZONTAL = 0x2000;

    /** Manipulation: mirror the drawn block top to bottom. */
    int FLIP_VERTICAL = 0x4000;

    /** Pixel format: one short per pixel, 4 bits each of alpha, red, green, blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws width x height pixels read from pixels, starting at offset with
     * scanlength elements per row, at (x, y). Manipulation is 0 or a
     * combination of FLIP_HORIZONTAL and FLIP_VERTICAL; format must be
     * TYPE_USHORT_4444_ARGB. With transparency false every pixel is opaque.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset,
                    int scanlength, int x, int y, int width, int height,
                    int manipulation, int format);
}
