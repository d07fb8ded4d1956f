/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry here serves. It holds only the
 * member the game calls: getDirectGraphics, whose DirectGraphics widens each ARGB4444 pixel to
 * ARGB8888, rotates and mirrors it, and draws its opaque pixels inside the clip with MIDP's
 * Graphics.drawRGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawPixels(short[] pixels, boolean transparency, int offset,
                                   int scanlength, int x, int y, int width, int height,
                                   int manipulation, int format) {
                boolean flip = manipulation >= 8192;
                int turns = (manipulation % 8192) / 90;
                int w = (turns & 1) != 0 ? height : width;
                int h = (turns & 1) != 0 ? width : height;
                int[] rgb = new int[w * h];
                for (int sy = 0; sy < height; sy++) {
                    for (int sx = 0; sx < width; sx++) {
                        int p = pixels[offset + sy * scanlength + sx];
                        int argb = ((p >> 12 & 15) * 0x11000000) | ((p >> 8 & 15) * 0x110000)
                                | ((p >> 4 & 15) * 0x1100) | ((p & 15) * 0x11);
                        if (!transparency) argb |= 0xFF000000;
                        // Clockwise: a quarter turn takes (sx, sy) to (height - 1 - sy, sx).
                        int dx = sx, dy = sy;
                        if (turns == 1) { dx = height - 1 - sy; dy = sx; }
                        else if (turns == 2) { dx = width - 1 - sx; dy = height - 1 - sy; }
                        else if (turns == 3) { dx = sy; dy = width - 1 - sx; }
                        if (flip) dx = w - 1 - dx;
                        rgb[dy * w + dx] = argb;
                    }
                }
                // Only the opaque runs of each row that fall inside the clip are handed to
                // drawRGB, so transparent pixels leave what is below them.
                int left = g.getClipX();
                int right = left + g.getClipWidth();
                for (int row = 0; row < h; row++) {
                    if (y + row < g.getClipY() || y + row >= g.getClipY() + g.getClipHeight())
                        continue;
                    for (int col = 0; col < w; ) {
                        int start = col;
                        while (col < w && x + col >= left && x + col < right && rgb[row * w + col] >>> 24 != 0)
                            col++;
                        if (col > start) g.drawRGB(rgb, row * w + start, w, x + start, y + row, col - start, 1, true);
                        else col++;
                    }
                }
            }
        };
    }
}
