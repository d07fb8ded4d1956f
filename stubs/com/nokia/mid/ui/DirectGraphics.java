/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry here serves. It holds only
 * the member the game calls: drawPixels for 16-bit ARGB4444 pixel arrays (format 4444), with the
 * manipulations that Sprite.transforms uses, drawn through MIDP's Graphics.drawRGB.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {
    /**
     * Draws width by height pixels read from offset with the given scanlength at x, y. The
     * manipulation is a clockwise rotation of 0, 90, 180 or 270 degrees, plus 8192 to mirror the
     * rotated image horizontally. Without transparency every pixel is drawn opaque.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
                    int y, int width, int height, int manipulation, int format);
}
