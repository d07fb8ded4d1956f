/*
 * Parses a packed sprite resource from a byte array into cell, group and animation tables,
 * palettes and packed pixel data, then draws it through the Nokia DirectGraphics API as 16-bit
 * ARGB4444 pixel arrays. Drawing goes from animation frame to group to group entry to cell, adding
 * offsets and XOR-combining the flip and rotate flags at each level. A cell is taken from
 * imageCache when a decoded copy exists for currentPalette. Otherwise it is decoded on the fly
 * into the shared static pixelBuffer, which this class never allocates, so it must already hold
 * the largest cell's width times height. The same object also serves as a bitmap font: layoutText
 * fills static per-character tables that drawText then walks, and the static range fields limit
 * which text bytes are used. load must run before any other method.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * One instance holds one loaded sprite resource. The static fields are scratch state shared by
 * every instance, so text layout and pixel decoding are not reentrant.
 */
final class Sprite {
    /**
     * Results of the last layoutText call: the pixel width and height of the laid-out text.
     */
    static int width;
    static int height;
    /**
     * Number of entries layoutText wrote into charX, charY and charCodes.
     */
    static int length;
    /**
     * Scratch rectangle filled by computeBounds as left, top, right, bottom.
     */
    static int[] bounds = new int[4];
    /**
     * Indexed by the combined draw flags and passed to drawPixels as its manipulation argument.
     */
    static int[] transforms = {0, 8192, 8372, 180, 90, 8282, 8462, 270};
    /**
     * The value -1 means unset. When set, these override the start and end given to layoutText and
     * drawText.
     */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    /**
     * Position of each laid-out text entry relative to the text origin. The arrays cap one layout
     * at 300 entries.
     */
    static int[] charX = new int[300];
    static int[] charY = new int[300];


    int cellCount;
    /**
     * Source position of each cell. load creates these only when flag bit 2 is set in the resource
     * header.
     */
    byte[] cellX;
    byte[] cellY;
    /**
     * Stored as unsigned bytes. A width of -1 (255 unsigned) marks a cell with no image, which the
     * caches and drawCell skip.
     */
    byte[] cellWidth;
    byte[] cellHeight;

    /**
     * Group g uses groupSize[g] consecutive 4-byte entries of groupData, starting at entry number
     * groupStart[g].
     */
    byte[] groupSize;
    short[] groupStart;
    byte[] groupData; // 4 bytes per entry: cell, dx, dy, transform

    /**
     * Frame i of animation a is record animStart[a] + i in animData. Each record is 5 bytes: byte
     * 0 is a group index, bytes 2 and 3 are signed x and y offsets, and the low 4 bits of byte 4
     * are flags.
     */
    short[] animStart;
    byte[] animLength;
    byte[] animData;
    /**
     * Up to 16 palette slots of ARGB4444 colors. currentPalette picks the slot used for decoding
     * and for cache lookups.
     */
    short[][] palettes;
    int paletteCount;
    int currentPalette;
    short pixelFormat;
    /**
     * Holds only the packed data of the cells load kept. pixelOffsets gives each cell's start in
     * it, or -1 for a cell that was not kept.
     */
    byte[] pixels;
    short[] pixelOffsets;
    /**
     * imageCache[palette][cell] holds decoded pixels for drawCell, and paletteCache[palette][cell]
     * holds them for scaled drawing.
     */
    short[][][] imageCache;
    short[][][] paletteCache;
    static short[] pixelBuffer;
    /**
     * For each laid-out entry this holds a frame index of animation 0, or the marker 126 followed
     * by the palette digit.
     */
    static byte[] charCodes = new byte[300];
    /**
     * Maps a character byte to its frame index in animation 0.
     */
    byte[] glyphFrames;
    /**
     * Index 0 is the gap after each glyph, 1 is a line height scaled by the spacing argument, 2 is
     * added per line and once at the end, and 3 is the width of a space.
     */
    short[] fontMetrics;

    /**
     * Reads from pos: 2 skipped bytes, 32-bit little-endian flags, then sections that each start
     * with a 16-bit little-endian count. Only cells firstShown through lastShown keep their pixel
     * data; lastShown -1 means through the last cell. Any exception is swallowed, which leaves the
     * fields partly filled.
     */
    final void load(byte[] data, int pos, int firstShown, int lastShown) {
        try {
            System.gc();

            pos += 2;
            int flags = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8)
                    + ((data[pos++] & 0xFF) << 16)
                    + ((data[pos++] & 0xFF) << 24);

            cellCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF) << 8);
            if (lastShown == -1) lastShown = cellCount - 1;

            if (cellCount > 0) {
                if ((flags & 2) != 0) {
                    cellX = new byte[cellCount];
                    cellY = new byte[cellCount];
                }
                cellWidth = new byte[cellCount];
                cellHeight = new byte[cellCount];
                for (int i = 0; i < cellCount; i++) {
                    if ((flags & 2) != 0) {
                        cellX[i] = data[pos++];
                        cellY[i] = data[pos++];
                    }
                    cellWidth[i] = data[pos++];
                    // A width byte of -1 is followed by 6 other bytes instead of a height, so that
                    // cell's height stays 0.
                    if (cellWidth[i] == -1)
                        pos += 6;
                    else
                        cellHeight[i] = data[pos++];
                }
            }

            int groupDataLen;
            if ((groupDataLen = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF)
                    << 8)) > 0) {
                // The count is in entries of 4 bytes each, so 10 entries copy 40 bytes.
                groupData = new byte[groupDataLen << 2];
                System.arraycopy(data, pos, groupData, 0, groupData.length);
                pos += groupData.length;
            }

            int groupCount;
            if ((groupCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF)
                    << 8)) > 0) {
                groupSize = new byte[groupCount];
                groupStart = new short[groupCount];
                for (int i = 0; i < groupCount; i++) {
                    // Each group record is a size byte, a skipped byte and a 16-bit start entry.
                    groupSize[i] = data[pos++];
                    pos++;
                    groupStart[i] = (short) ((data[pos++] & 0xFF) +
                            ((data[pos++] & 0xFF) << 8));
                }
                // A further 4 bytes per group follow the records and are skipped, so 3 groups skip
                // 12 bytes.
                pos += groupCount << 2;
            }

            int frameCount;
            if ((frameCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF)
                    << 8)) > 0) {
                animData = new byte[frameCount * 5];
                System.arraycopy(data, pos, animData, 0, animData.length);
                pos += animData.length;
            }

            int animCount;
            if ((animCount = (data[pos++] & 0xFF) + ((data[pos++] & 0xFF)
                    << 8)) > 0) {
                // Animation records have the same layout as group records, but no trailing block
                // follows them.
                animLength = new byte[animCount];
                animStart = new short[animCount];
                for (int i = 0; i < animCount; i++) {
                    animLength[i] = data[pos++];
                    pos++;
                    animStart[i] = (short) ((data[pos++] & 0xFF) +
                            ((data[pos++] & 0xFF) << 8));
                }
            }
            if (cellCount <= 0) {
                System.gc();
                return;
            }

            // Bit 24 of the flags says palette and pixel data follow. Without it, load returns
            // with only the tables filled.
            if ((flags & (1 << 24)) == 0) return;

            short magic = (short) ((data[pos++] & 0xFF) + ((data[pos++]
                    & 0xFF) << 8));
            paletteCount = data[pos++] & 0xFF;
            int paletteSize;
            // A stored palette size of 0 means 256 entries.
            if ((paletteSize = data[pos++] & 0xFF) == 0) paletteSize = 256;
            // Always 16 slots whatever paletteCount is, so slots from paletteCount up stay null.
            // For a magic other than 0x5515 the arrays stay all zero and no color bytes are read.
            palettes = new short[16][];
            for (int pi = 0; pi < paletteCount; pi++) {
                palettes[pi] = new short[paletteSize];
                if (magic == 0x5515) {
                    for (int i = 0; i < paletteSize; i++) {
                        int color = ((data[pos++] & 0xFF) + ((data[pos++]
                                & 0xFF) << 8));
                        // ARGB1555 to ARGB4444
                        int alpha = 0xF000;
                        if ((color & 0x8000) != 0x8000) alpha =
                                0;
                        // The top 4 bits of each 5-bit channel move into place: red mask 0x7800
                        // shifts right 3 to 0x0F00, green 0x3C0 shifts right 2 to 0xF0, and blue
                        // 0x1E shifts right 1 to 0xF. So 0xFFFF becomes 0xF000 | 0x0F00 | 0xF0 |
                        // 0xF = 0xFFFF.
                        palettes[pi][i] = (short)
                                (alpha | (color & 30720) >> 3 |
                                        (color & 960) >> 2 |
                                        (color & 30) >> 1);
                    }
                }
            }

            pixelFormat = (short) ((data[pos++] & 0xFF) + ((data[pos++]
                    & 0xFF) << 8));
            // The first pass only measures. It walks every length-prefixed cell block and gives
            // kept cells consecutive offsets. For example, with firstShown 1, lastShown 2 and
            // lengths 10, 20, 30 and 40, the offsets are -1, 0, 20 and -1, and pixels gets 50
            // bytes.
            if (cellCount > 0) {
                pixelOffsets = new short[cellCount];
                int totalBytes = 0;
                int readPos = pos;
                int c = 0;
                while (c < firstShown) {
                    int pieceLen = (data[readPos] & 0xFF) +
                            ((data[readPos + 1] & 0xFF) << 8);
                    readPos += 2;
                    readPos += pieceLen;
                    pixelOffsets[c++] = -1;
                }
                while (c <= lastShown) {
                    int pieceLen = (data[readPos] & 0xFF) +
                            ((data[readPos + 1] & 0xFF) << 8);
                    readPos += 2;
                    pixelOffsets[c++] = (short) totalBytes;
                    readPos += pieceLen;
                    totalBytes += pieceLen;
                }
                while (c < cellCount) {
                    pixelOffsets[c++] = -1;
                }

                pixels = new byte[totalBytes];
                // The second pass restarts at the original pos and copies only the kept blocks,
                // while pos still steps past every block.
                for (int i = 0; i < cellCount; i++) {
                    int len = (data[pos] & 0xFF) + ((data[pos + 1] & 0xFF)
                            << 8);
                    pos += 2;
                    // Masking with 0xFFFF reads the short offset as unsigned, so offsets up to
                    // 65535 work.
                    if (pixelOffsets[i] != -1) System.arraycopy(data, pos,
                            pixels, pixelOffsets[i] & 0xFFFF, len);
                    pos += len;
                }
            }
            System.gc();
        }
        catch (Exception e) {
        }
    }

    /**
     * Replaces imageCache with a one-slot table, so only palette 0 finds cached cells afterwards.
     * Each cell's entry comes from Game.cropRegion using the cell's unsigned x, y, width and
     * height, and Game.copyRegion is then called with the same rectangle and pixelBuffer. This
     * needs cellX and cellY.
     */
    final void decodeFrames(short[] picture, int stride) {
        imageCache = new short[1][cellCount][];
        for (int cell = 0; cell < cellCount; cell++) {
            imageCache[0][cell] =
                    Game.cropRegion(picture, cellX[cell] & 0xff,
                            cellY[cell] & 0xff, cellWidth[cell] & 0xff,
                            cellHeight[cell] & 0xff, stride);
            Game.copyRegion(imageCache[0][cell], pixelBuffer,
                    cellX[cell] & 0xff, cellY[cell] & 0xff, cellWidth[cell] &
                    0xff, cellHeight[cell] & 0xff, stride);
        }
    }

    /**
     * Fills paletteCache[slot], which drawCellScaled reads. A slot that is already filled is kept
     * as it is.
     */
    final void cachePalette(int slot, int sourceSlot) {
        if (cellCount == 0) return;
        if (paletteCache == null) paletteCache = new short[paletteCount][][];
        if (paletteCache[slot] != null) return;
        paletteCache[slot] = new short[cellCount][];
        if (sourceSlot >= 0) {
            for (int ci = 0; ci < cellCount; ci++) {
                // Empty cells stay null in both slots.
                if (paletteCache[sourceSlot][ci] == null) continue;
                paletteCache[slot][ci] = new short[paletteCache[sourceSlot][ci].length];
                for (int i = paletteCache[sourceSlot][ci].length - 1; i >= 0;
                     i--)
                    paletteCache[slot][ci][i] =
                            paletteCache[sourceSlot][ci][i];
            }
        } else {
            // Switching currentPalette to slot makes decodePixels use that palette. The previous
            // value is restored afterwards.
            int savedPalette = currentPalette;
            currentPalette = slot;
            System.gc();
            for (int ci = 0; ci < cellCount; ci++) {
                if (cellWidth[ci] == -1) continue;
                int w = (cellWidth[ci] & 0xff);
                int h = (cellHeight[ci] & 0xff);
                // Empty cells are left null in the slot.
                if (w == 0 || h == 0) continue;
                short[] decoded = decodePixels(ci, 0);
                int size = w * h;
                // A copy is needed because the next decodePixels call overwrites the shared
                // pixelBuffer.
                paletteCache[slot][ci] = new short[size];
                for (int i = size - 1; i >= 0; i--) {
                    paletteCache[slot][ci][i] = decoded[i];
                }
            }
            System.gc();
            currentPalette = savedPalette;
        }
        System.gc();
    }

    /**
     * Fills imageCache[slot] for cells firstCell through lastCell; lastCell -1 means the last
     * cell. The slot must be below paletteCount, because that is the table's size when created
     * here.
     */
    final void cacheImage(int slot, int firstCell, int lastCell,
                                int sourceSlot) {
        if (cellCount == 0) return;
        if (lastCell == -1) lastCell = cellCount - 1;
        if (imageCache == null) imageCache = new short[paletteCount][][];
        if (imageCache[slot] == null) imageCache[slot] = new
                short[cellCount][];
        if (sourceSlot >= 0) {
            // Copies array references, so both slots share the same pixel arrays.
            for (int c = firstCell; c <= lastCell; c++)
                imageCache[slot][c] = imageCache[sourceSlot][c];
        } else {
            int savedPalette = currentPalette;
            currentPalette = slot;
            System.gc();
            for (int c = firstCell; c <= lastCell; c++) {
                if (cellWidth[c] == -1) continue;
                int w = (cellWidth[c] & 0xff);
                int h = (cellHeight[c] & 0xff);
                if (w == 0 || h == 0) continue;
                short[] decoded;
                // A null result means the packed pixels or the palette are gone, for example after
                // release.
                if ((decoded = decodePixels(c, 0)) == null) continue;
                imageCache[slot][c] = Game.copyTile(decoded, w, h);
            }
            System.gc();
            currentPalette = savedPalette;
        }
        System.gc();
    }

    /**
     * Drops the palettes and packed pixels. After this, decodePixels returns null, so drawCell can
     * only draw cells already in imageCache.
     */
    final void release() {
        palettes = null;
        pixels = null;
        pixelOffsets = null;
        System.gc();
    }

    final int getAnimLength(int anim) {
        return animLength[anim] & 0xff;
    }

    final int getCellWidth(int cell) {
        return cellWidth[cell] & 0xff;
    }

    final int getCellHeight(int cell) {
        return cellHeight[cell] & 0xff;
    }

    final int getGroupX(int group, int index) {
        // An entry's bytes start at (groupStart + index) * 4. With groupStart 5 and index 2, base
        // is 28 and the signed x offset is byte 29.
        int base = (groupStart[group] + index) << 2;
        return groupData[base + 1];
    }

    final int getGroupY(int group, int index) {
        int base = (groupStart[group] + index) << 2;
        return groupData[base + 2];
    }

    final int getGroupAttr(int group, int index) {
        int base = (groupStart[group] + index) << 2;
        return groupData[base + 3];
    }

    final int getGroupWidth(int group, int index) {
        int base = (groupStart[group] + index) << 2;
        // Byte 0 of the entry is its cell index, so the size comes from that cell.
        return cellWidth[groupData[base] & 0xff] & 0xff;
    }

    final int getGroupHeight(int group, int index) {
        int base = (groupStart[group] + index) << 2;
        return cellHeight[groupData[base] & 0xff] & 0xff;
    }

    final int getAnimFrame(int anim, int index) {
        int base = (animStart[anim] + index) * 5;
        return animData[base] & 0xff;
    }

    /**
     * Places animation frame index at x, y and stores its rectangle in bounds. Flag 32 applies the
     * frame's offset, which is subtracted unless mirrored by flag 1 or 2. Because & binds tighter
     * than ^, the frame's low 4 flag bits are XORed into flags.
     */
    private void layoutAnimFrame(int[] bounds, int anim, int index, int x, int
            y, int flags) {
        int base = (animStart[anim] + index) * 5;
        int frame = animData[base] & 0xff;
        if ((flags & 32) != 0) {
            x = (flags & 1) != 0 ? x + animData[base + 2] : x - animData[base
                    + 2];
            y = (flags & 2) != 0 ? y + animData[base + 3] : y - animData[base
                    + 3];
        }
        computeBounds(bounds, frame, x, y, flags ^ animData[base + 4] & 0xf);
    }

    /**
     * Grows a union of the group's entry rectangles in group-local coordinates, then moves it to
     * x, y, mirroring it with flags 1 and 2. The group needs at least one entry. Example: entries
     * at (-4,-8) sized 8x8 and (2,0) sized 6x4 give min (-4,-8) and a 12x12 union, placed at left
     * 96 for x = 100, or 92 when flag 1 is set.
     */
    final void computeBounds(int[] bounds, int group, int x, int y, int flags)
    {
        bounds[0] = getGroupX(group, 0);
        bounds[1] = getGroupY(group, 0);
        bounds[2] = bounds[0] + getGroupWidth(group, 0);
        bounds[3] = bounds[1] + getGroupHeight(group, 0);
        int entryCount = groupSize[group] & 0xff;
        int minX = bounds[0];
        int minY = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        for (int entry = 1; entry < entryCount; entry++) {
            bounds[0] = getGroupX(group, entry);
            bounds[1] = getGroupY(group, entry);
            bounds[2] = bounds[0] + getGroupWidth(group, entry);
            bounds[3] = bounds[1] + getGroupHeight(group, entry);
            if (bounds[0] < minX) {
                width += minX - bounds[0];
                minX = bounds[0];
            }
            if (bounds[1] < minY) {
                height += minY - bounds[1];
                minY = bounds[1];
            }
            if (bounds[2] > minX + width) width = bounds[2] - minX;
            if (bounds[3] > minY + height) height = bounds[3] - minY;
        }
        int originX = (flags & 1) != 0 ? x - (minX + width) : x + minX;
        int originY = (flags & 2) != 0 ? y - (minY + height) : y + minY;
        bounds[0] = originX;
        bounds[1] = originY;
        bounds[2] = bounds[0] + width;
        bounds[3] = bounds[1] + height;
    }

    /**
     * Draws the entries in order, so later entries appear over earlier ones.
     */
    final void drawGroup(Graphics g, int group, int posx, int posy, int
            flags) {
        int entryCount = groupSize[group] & 0xff;
        for (int i = 0; i < entryCount; i++) {
            drawGroupEntry(g, group, i, posx, posy, flags);
        }
    }

    /**
     * Mirroring takes x - (w + dx), which puts the cell's right edge at x - dx. With dx 3, w 10
     * and x 50, the cell covers 53 to 63 normally and 37 to 47 when flag 1 is set.
     */
    private void drawGroupEntry(Graphics g, int group, int entry, int x, int
            y, int flags) {
        int base = (groupStart[group] + entry) << 2;
        int attr = groupData[base + 3] & 0xff;
        int cell = groupData[base] & 0xff;
        int dx = groupData[base + 1];
        int dy = groupData[base + 2];
        int w = cellWidth[cell] & 0xff;
        int h = cellHeight[cell] & 0xff;
        // rotated by 90 degrees: swap offsets and size
        if ((flags & 4) != 0) {
            int temp = dx;
            // The rotated x offset uses the unrotated height.
            dx = -dy - (cellHeight[cell] & 0xff);
            dy = temp;
            temp = w;
            w = h;
            h = temp;
        }
        x = (flags & 1) != 0 ? x - (w + dx) : x + dx;
        y = (flags & 2) != 0 ? y - (h + dy) : y + dy;
        drawCell(g, cell, x, y, flags ^ attr & 0xf);


    }

    final void drawCell(Graphics g, int cell, int x, int y, int flags) {

        int w = cellWidth[cell] & 0xff;
        int h = cellHeight[cell] & 0xff;
        // Skips the no-image marker width (-1 as a byte).
        if (w == 0xFF) return;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);

        short[] decoded;
        if (imageCache != null && imageCache[currentPalette] != null &&
                imageCache[currentPalette][cell] != null) {

            // The true argument makes drawPixels honor alpha, and 4444 is the DirectGraphics
            // ARGB4444 pixel type.
            dg.drawPixels(imageCache[currentPalette][cell], true, 0, w, x,
                    y, w, h, transforms
                    [flags], 4444);
        } else if ((decoded = decodePixels(cell, 0)) == null) return;
        else if (flags == 0) {
            dg.drawPixels(decoded, true, 0, w, x, y, w, h, 0, 4444);
        } else {
            dg.drawPixels(decoded, true, 0, w, x, y, w, h, transforms[flags],
                    4444);
        }

    }

    /**
     * Decodes the cell with palette currentPalette into pixelBuffer starting at offset, writing
     * width times height pixels. It returns the shared buffer, so the next call overwrites it and
     * callers must copy what they keep. An unknown pixelFormat leaves the buffer untouched but
     * still returns it.
     */
    final short[] decodePixels(int cell, int offset) {
        if (pixels == null) return null;
        if (pixelOffsets == null) return null;
        int w = cellWidth[cell] & 0xff;
        int h = cellHeight[cell] & 0xff;
        short[] p = pixelBuffer;
        short[] pal;
        if ((pal = palettes[currentPalette]) == null) return null;
        byte[] src = pixels;
        int srcPos = pixelOffsets[cell] & 0xffff;
        int dst = offset;
        int end = offset + w * h;
        if (pixelFormat == 0x27f1) {
            // run-length encoded: a code above 127 repeats the next index
            while (dst < end) {
                int code;
                // Example: the bytes 0x83 0x05 0x02 give three pixels of pal[5] (131 - 128 = 3),
                // then one pixel of pal[2].
                if ((code = src[srcPos++] & 0xff) > 127) {
                    short color = pal[src[srcPos++] & 0xff];
                    code -= 128;
                    while (code-- > 0) p[dst++] = color;
                } else p[dst++] = pal[code];
            }
        } else if (pixelFormat == 0x1600) {
            // 4 bits per pixel
            while (dst < end) {
                // The high nibble is the left pixel.
                p[dst++] = pal[(src[srcPos] >> 4) & 15];
                p[dst++] = pal[(src[srcPos] >> 0) & 15];
                srcPos++;
            }
        } else if (pixelFormat == 0x400) {
            // 2 bits per pixel
            while (dst < end) {
                // Within each byte, the highest bits are the leftmost pixel.
                p[dst++] = pal[(src[srcPos] >> 6) & 3];
                p[dst++] = pal[(src[srcPos] >> 4) & 3];
                p[dst++] = pal[(src[srcPos] >> 2) & 3];
                p[dst++] = pal[(src[srcPos] >> 0) & 3];
                srcPos++;
            }
        } else if (pixelFormat == 0x200) {
            // 1 bit per pixel
            while (dst < end) {
                p[dst++] = pal[(src[srcPos] >> 7) & 1];
                p[dst++] = pal[(src[srcPos] >> 6) & 1];
                p[dst++] = pal[(src[srcPos] >> 5) & 1];
                p[dst++] = pal[(src[srcPos] >> 4) & 1];
                p[dst++] = pal[(src[srcPos] >> 3) & 1];
                p[dst++] = pal[(src[srcPos] >> 2) & 1];
                p[dst++] = pal[(src[srcPos] >> 1) & 1];
                p[dst++] = pal[(src[srcPos] >> 0) & 1];
                srcPos++;
            }
        } else if (pixelFormat == 0x5602) {
            // 8 bits per pixel
            while (dst < end)
                p[dst++] = pal[src[srcPos++] & 0xff];
        }
        return p;
    }

    /**
     * Flips the pixel array in place (flag 2 vertically, flag 1
     * horizontally) and draws it.  The last row of the array is used as
     * scratch space for the vertical flip.
     */

    public static void drawFlipped(Graphics g, short[] image, int x, int y,
                                         int w, int h, int flags, boolean transparency)
    {
        // The vertical flip swaps row i with row h - 1 - i for the first h / 2 rows. For example,
        // with h = 4 it swaps rows 0 and 3, then 1 and 2.
        int count, copy;
        if ((flags & 2) != 0) {
            count = h / 2;
            copy = (image.length) - w;
            for (int i = 0; i < count; i++) {
                System.arraycopy(image, i * w, image, copy, w);
                System.arraycopy(image, (h - i - 1) * w, image, i * w, w);
                System.arraycopy(image, copy, image, (h - i - 1) * w, w);
            }

        }

        if ((flags & 1) != 0) {
            int start, end;
            start = 0;
            end = w - 1;
            count = w / 2;

            for (int i = 0; i < h; i++) {
                // start and end move inward from both ends of a row; an odd middle column stays
                // where it is.
                for (int k = 0; k < count; k++, start++, end--) {
                    int temp = image[start];
                    image[start] = image[end];
                    image[end] = (short) temp;
                }
                // start has advanced by count, so adding w - count reaches the next row. With w =
                // 5, row 0 swaps 0 with 4 and 1 with 3, then start becomes 5 and end becomes 9.
                start += w - count;
                end = start + w - 1;
            }
        }

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // The manipulation is 0 because the flipping is already done in the array.
        dg.drawPixels(image, transparency, 0, w, x, y, w, h, 0, 4444);
    }

    /**
     * Restricts the next layoutText and drawText calls to bytes start up to end, not including
     * end.
     */
    static void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    static void resetRange() {
        rangeEnd = rangeStart = -1;
    }

    final void layoutText(byte[] data, int start, int end, int
            lineSpacing) {
        width = 0;
        height = 0;
        int lineWidth = 0;
        // The range fields win over the arguments, and a negative argument means 0 or data.length.
        int from = rangeStart >= 0 ? rangeStart : start >= 0 ? start : 0;
        int to = rangeEnd >= 0 ? rangeEnd : end >= 0 ? end : data.length;
        int count = 0;
        for (int pos = from; pos < to; pos++) {
            int code;
            // '~' is kept together with the following palette digit
            if ((code = data[pos] & 0xff) == 126) {
                charX[count] = lineWidth;
                charY[count] = height;
                charCodes[count++] = (byte) code;
                charX[count] = lineWidth;
                charY[count] = height;
                charCodes[count++] = (byte) (data[++pos] & 0xff);
            } else if (code > 32) {
                int glyph = glyphFrames[code] & 0xff;
                charX[count] = lineWidth;
                charY[count] = height;
                charCodes[count++] = (byte) glyph;
                // Flags 0 leave the frame offset out, so only the glyph group's width, right minus
                // left, is measured.
                layoutAnimFrame(bounds, 0, glyph, 0, 0, 0);
                // With a gap of 1 and glyph widths 5 and 6, "ab" reaches 13 here and ends at width
                // 12 once the trailing gap is removed.
                lineWidth += bounds[2] - bounds[0] + fontMetrics[0];
            } else if (code == 32) lineWidth += fontMetrics[3];
            else if (code == 10) {
                if (lineWidth > width) width = lineWidth;
                lineWidth = 0;
                // Bytes below 32 other than a newline are ignored.
                height += fontMetrics[1] * lineSpacing + fontMetrics[2];
            }
        }

        if (lineWidth > width) width = lineWidth;
        if (width > 0) width -= fontMetrics[0];
        // A single line has height fontMetrics[2].
        height += fontMetrics[2];
        length = count;
    }

    /**
     * Alignment: flag 8 treats x as the right edge and flag 1 as the center; flag 32 treats y as
     * the bottom and flag 2 as the middle. Each entry is drawn as a frame of animation 0 with
     * flags 0.
     */
    final void drawText(Graphics g, byte[] data, int x, int y, int flags) {
        layoutText(data, rangeStart >= 0 ? rangeStart : 0, rangeEnd >= 0 ?
                rangeEnd : data.length, 1);
        if ((flags & 8) != 0) x -= width;
        else if ((flags & 1) != 0) x -= width >> 1;
        if ((flags & 32) != 0) y -= height;
        else if ((flags & 2) != 0) y -= height >> 1;
        for (int i = 0; i < length; i++) {
            if ((charCodes[i] & 0xff) == 126) {
                // The digit after '~' selects the palette ('0' is 48, giving slot 0), and the
                // change persists after the call.
                currentPalette = (charCodes[++i] & 0xff) - 48;
                continue;
            }
            drawAnimFrame(g, 0, charCodes[i] & 0xff, x + charX[i], y +
                    charY[i], 0);
        }
    }

    /**
     * Records the index of each newline, plus text.length, as the line ends; 100 lines at most fit
     * in buf. Returns y just below the last line.
     */
    final int drawWrappedText(Graphics g, byte[] text, int x, int y, int
            flags, int spacing) {
        int lineCount = 0;
        int end = text.length;
        int[] buf = new int[100];
        for (int i = 0; i < end; i++) if (text[i] == 10) buf[lineCount++] =
                i;
        buf[lineCount++] = end;
        // For 3 lines with fontMetrics[2] 10, fontMetrics[1] 2 and spacing 1, this gives 30 + 4 =
        // 34.
        int h = fontMetrics[2] * lineCount + fontMetrics[1] * spacing * (
                lineCount - 1);
        if ((flags & 32) != 0) y -= h;
        else if ((flags & 2) != 0) y -= h >> 1;
        // The vertical alignment was already applied once to the whole block, so bits 2 and 32 are
        // cleared to stop drawText from aligning each line again. The horizontal bits 1, 4 and 8
        // are kept, and bit 16 is added.
        flags = 16 | flags & 13;
        for (int i = 0; i < lineCount; i++) {
            rangeStart = i > 0 ? buf[i - 1] + 1 : 0;
            rangeEnd = buf[i];
            drawText(g, text, x, y, flags);
            y += fontMetrics[2] + fontMetrics[1] * spacing;
        }

        rangeEnd = rangeStart = -1;
        return y;
    }

    final void drawLoopedFrame(Graphics g, int anim, int frame, int
            amount, int x, int y, int flags) {
        // The frame wraps, so frame 9 of a 4-frame animation draws frame 1.
        int f = frame % getAnimLength(anim);
        int base = (animStart[anim] + f) * 5;
        int group = animData[base] & 0xff;
        // The frame's own offset is applied unscaled, and only the group entries are scaled.
        x = (flags & 1) != 0 ? x - animData[base + 2] : x +
                animData[base + 2];
        y = (flags & 2) != 0 ? y - animData[base + 3] : y +
                animData[base + 3];
        flags ^= animData[base + 4] & 0xf;
        drawGroupScaled(g, group, amount, x, y, flags);
    }

    private void drawGroupScaled(Graphics g, int group, int amount, int x,
                                 int y, int flags) {
        int entryCount = groupSize[group] & 0xff;
        for (int i = 0; i < entryCount; i++)
            drawGroupEntryScaled(g, group, i, amount, x, y, flags);
    }

    private void drawGroupEntryScaled(Graphics g, int group, int entry, int
            amount, int x, int y, int flags) {
        int base = (groupStart[group] + entry) << 2;
        int attr = groupData[base + 3] & 0xff;
        int cell = groupData[base] & 0xff;
        int dx = groupData[base + 1];
        int dy = groupData[base + 2];
        int w = cellWidth[cell] & 0xff;
        int h = cellHeight[cell] & 0xff;
        if ((flags & 4) != 0) {
            int temp = dx;
            dx = -dy - (cellHeight[cell] & 0xff);
            dy = temp;
            temp = w;
            w = h;
            h = temp;
        }
        // offsets are scaled by amount / 4096
        int offsetX = (flags & 1) != 0 ? -(w + dx) : dx;
        // amount 4096 is full size; an offset of 20 with amount 2048 moves 10 pixels.
        x += offsetX * amount >> 12;
        int offsetY = (flags & 2) != 0 ? -(h + dy) : dy;
        y += offsetY * amount >> 12;
        drawCellScaled(g, cell, amount, x, y, flags ^ attr & 15);
    }

    /**
     * Nearest-neighbor scaling from paletteCache[currentPalette], so cachePalette must have filled
     * that slot. The result is written row by row into Game.lineBuf with stride scaledWidth,
     * mirrored through the index, and drawn without a transform.
     */
    private void drawCellScaled(Graphics g, int cell, int amount, int x,
                                int y, int flags) {
        int w = cellWidth[cell] & 0xff;
        int h = cellHeight[cell] & 0xff;
        // Each side gains one pixel, so a width of 16 at amount 2048 becomes 9.
        int scaledWidth = w * amount >> 12;
        scaledWidth += 1;
        int scaledHeight = h * amount >> 12;
        scaledHeight += 1;
        for (int j = 0; j < scaledHeight; j++) {
            int srcY;
            // srcY is the source row: with h 16 and scaledHeight 9, output row 8
            // reads source row 128 / 9 = 14.
            if ((srcY = j * h / scaledHeight) >= h - 1)
                srcY = h - 1;
            int dstRow = (flags & 2) != 0 ?
                    scaledHeight - 1 - j : j;
            dstRow *= scaledWidth;
            for (int i = 0; i < scaledWidth; i++) {
                int srcX;
                if ((srcX = i * w / scaledWidth) >= w - 1) srcX = w - 1;
                int dstX = (flags & 1) != 0 ? scaledWidth - 1 - i : i;
                Game.lineBuf[dstRow + dstX] = paletteCache
                        [currentPalette][cell][srcY * w + srcX];
            }
        }

        DirectUtils.getDirectGraphics(g).drawPixels(Game.lineBuf, true, 0,
                scaledWidth, x, y, scaledWidth, scaledHeight, 0, 4444);
    }

    /**
     * Draws frame index of animation anim at full size. The frame's offset is negated when
     * mirrored, so dx 5 at x 100 draws at 105, or at 95 with flag 1.
     */
    final void drawAnimFrame(Graphics g, int anim, int index, int x, int y,
                             int flags) {
        int base = (animStart[anim] + index) * 5;
        int group = animData[base] & 0xff;
        x = (flags & 1) != 0 ? x - animData[base + 2] : x +
                animData[base + 2];
        y = (flags & 2) != 0 ? y - animData[base + 3] : y +
                animData[base + 3];
        flags ^= animData[base + 4] & 0xf;
        drawGroup(g, group, x, y, flags);
    }

}
