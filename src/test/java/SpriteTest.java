/*
 * Draws sprite cells, fonts and pixel arrays into a 100 by 60 image cleared to black, then reads
 * pixels back to check positions, flips, rotations, scaling and text layout. Some tests use the
 * sheet and font loaded with the race; others build a Sprite by hand with one 3 by 2 cell whose
 * six pixels are all different colours, so each pixel shows where it landed.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {
    static final short A = (short) 0xf00f, B = (short) 0xf0f0, C = (short) 0xff00;
    static final short D = (short) 0xffff, E = (short) 0xf000, F = (short) 0xfff0;
    Image image;
    Graphics g;

    @Before
    public void canvas() throws Exception {
        Race.fresh();
        image = Image.createImage(100, 60);
        g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 100, 60);
    }

    int pixel(int x, int y) {
        return Race.pixel(image, x, y);
    }

    int count(int x, int y, int w, int h, int colour) {
        int n = 0;
        // Counts pixels of one colour in the rectangle from x, y spanning w columns and h rows,
        // scanning column by column.
        for (int i = x; i < x + w; i++) for (int j = y; j < y + h; j++) if (pixel(i, j) == colour) n++;
        return n;
    }

    /**
     * One 3 by 2 cell, A B C over D E F, already decoded, in group 0.
     */
    static Sprite cell() {
        Sprite s = new Sprite();
        s.cellCount = 1;
        s.cellWidth = new byte[] {3};
        s.cellHeight = new byte[] {2};
        s.groupSize = new byte[] {1};
        s.groupStart = new short[] {0};
        // The group data is four zero bytes, one group entry for the single cell.
        s.groupData = new byte[4];
        s.imageCache = new short[][][] {{{A, B, C, D, E, F}}};
        return s;
    }

    @Test
    public void theSheetDrawsItsCellsFullSizeAndScaled() {
        Sprite sheet = Game.sheets[0];
        assertEquals(10, sheet.cellCount);
        sheet.drawGroup(g, 1, 30, 30, 0);
        // Group 1 of the first sheet covers 30 by 14 = 420 pixels of 0x2233cc at full size.
        assertEquals(30 * 14, count(0, 0, 50, 60, 0x2233cc));
        assertEquals(0x2233cc, pixel(15, 16));
        // The same colour covers 16 by 8 = 128 pixels when the looped frame is drawn at scale
        // 2048, half the scale that draws full size in the palette test.
        sheet.drawLoopedFrame(g, 20, 13, 2048, 75, 30, 0);
        assertEquals(16 * 8, count(50, 0, 50, 60, 0x2233cc));
        assertEquals(0x2233cc, pixel(67, 23));
    }

    @Test
    public void cellsAreFlippedAndRotated() {
        Sprite s = cell();
        // Transform 1 mirrors the row, so C, B, A land at x = 7, 8, 9, ending just left of the
        // anchor x = 10.
        s.drawGroup(g, 0, 10, 10, 1);
        assertEquals(0xff0000, pixel(7, 10));
        assertEquals(0x0000ff, pixel(9, 10));
        // Transform 2 turns the cell upright: D at y = 8 sits directly above A at y = 9 in column
        // 30.
        s.drawGroup(g, 0, 30, 10, 2);
        assertEquals(0xffffff, pixel(30, 8));
        assertEquals(0x0000ff, pixel(30, 9));
        // Transform 4 leaves the cell 2 wide and 3 tall: D and A on row 10, F and C on row 12 at x
        // = 48 and 49.
        s.drawGroup(g, 0, 50, 10, 4);
        assertEquals(0xffffff, pixel(48, 10));
        assertEquals(0x0000ff, pixel(49, 10));
        assertEquals(0xffff00, pixel(48, 12));
        assertEquals(0xff0000, pixel(49, 12));
    }

    @Test
    public void aCopiedPaletteSlotDrawsScaledAndMirroredBelowAndBesideTheAnchor() {
        Sprite s = cell();
        s.groupData[2] = 5;
        s.animStart = new short[] {0};
        s.animLength = new byte[] {1};
        s.animData = new byte[5];
        s.paletteCount = 2;
        s.paletteCache = new short[2][][];
        s.paletteCache[0] = s.imageCache[0];
        // Palette slot 1 is filled from slot 0, and drawing with currentPalette 1 must show the
        // same colours.
        s.cachePalette(1, 0);
        s.currentPalette = 1;
        // At scale 4096 with transform 0, the cell is drawn below the anchor: blue at (20, 15) and
        // red three columns to the right.
        s.drawLoopedFrame(g, 0, 0, 4096, 20, 10, 0);
        assertEquals(0x0000ff, pixel(20, 15));
        assertEquals(0xff0000, pixel(23, 15));
        // Transform 3 puts yellow up and to the left of the anchor at (57, 3) and blue on the
        // anchor column, with nothing to its right.
        s.drawLoopedFrame(g, 0, 0, 4096, 60, 10, 3);
        assertEquals(0xffff00, pixel(57, 3));
        assertEquals(0x0000ff, pixel(60, 5));
        assertEquals(0, pixel(61, 5));
    }

    @Test
    public void theFontDrawsAlignedAndWrappedText() {
        Sprite font = Game.fonts[0];
        // layoutText leaves the measured size in the static Sprite.width and Sprite.height, 21 by
        // 8 for "12 3".
        font.layoutText("12 3".getBytes(), -1, -1, 1);
        assertEquals(21, Sprite.width);
        assertEquals(8, Sprite.height);
        // With flag 8 the 21-pixel-wide text ends at the anchor: it covers x = 69 to 89 (90 - 21 =
        // 69), and x = 84 is inside the space between "2" and "3".
        font.drawText(g, "12 3".getBytes(), 90, 10, 8);
        assertEquals(0, pixel(68, 10));
        assertEquals(0xffffff, pixel(69, 10));
        assertEquals(0xffffff, pixel(89, 16));
        assertEquals(0, pixel(84, 10));
        // Each wrapped line is centred on x = 50: "1" starts at 48, "22" at 45, and the second
        // line starts 10 rows below the first.
        assertEquals(50, font.drawWrappedText(g, "1\n22".getBytes(), 50, 30, 1, 1));
        assertEquals(0, pixel(47, 30));
        assertEquals(0xffffff, pixel(48, 30));
        assertEquals(0, pixel(44, 40));
        assertEquals(0xffffff, pixel(45, 40));
        assertEquals(0xffffff, pixel(55, 46));
    }

    @Test
    public void decodeFramesCutsCellsOutOfAPicture() {
        Sprite s = new Sprite();
        s.cellCount = 2;
        s.cellX = new byte[] {0, 2};
        s.cellY = new byte[] {1, 0};
        s.cellWidth = new byte[] {2, 2};
        s.cellHeight = new byte[] {2, 1};
        short[] picture = new short[12];
        // The picture is 4 pixels wide and 3 rows high, each pixel holding its own index, so
        // cut-out values show their source positions.
        for (short i = 0; i < 12; i++) picture[i] = i;
        Sprite.pixelBuffer = new short[12];
        s.decodeFrames(picture, 4);
        // Cell 0 at (0, 1), 2 by 2, takes indices 4, 5, 8 and 9; cell 1 at (2, 0), 2 by 1, takes 2
        // and 3.
        assertArrayEquals(new short[] {4, 5, 8, 9}, s.imageCache[0][0]);
        assertArrayEquals(new short[] {2, 3}, s.imageCache[0][1]);
        assertEquals(9, Sprite.pixelBuffer[9]);
    }

    @Test
    public void drawFlippedFlipsTheImageBothWays() {
        short[] pixels = {A, B, C, D, E, F, 0, 0, 0};
        // Flipping both ways reverses the six pixels in place in the array, so F lands at (10, 10)
        // and A at the bottom-right corner (12, 11); the three extra zeros are not compared.
        Sprite.drawFlipped(g, pixels, 10, 10, 3, 2, 3, true);
        assertArrayEquals(new short[] {F, E, D, C, B, A}, java.util.Arrays.copyOf(pixels, 6));
        assertEquals(0xffff00, pixel(10, 10));
        assertEquals(0x0000ff, pixel(12, 11));
    }
}
