/*
 * Draws sprite 9999 onto a small white image and reads back its top row. Frame -1 draws the whole
 * three-cell strip. A positive frame k draws only the k-th square cell, counting from 1 at the
 * left, at the given x. A frame past the last cell draws nothing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteDrawerTest {
    static final int WHITE = 0xffffff;
    static final int RED = 0xff0000;
    static final int GREEN = 0x00ff00;
    static final int BLUE = 0x0000ff;

    @BeforeClass
    public static void emulator() throws Exception {
        // Images need MicroEmulator's device.
        Harness.start();
    }

    /** The top row of a white 6x2 image after sprite 9999 (three 2x2 cells: red, green, blue) is drawn at x. */
    static int[] drawn(int frame, int x) {
        // A mutable MIDP image starts filled with white, so pixels the sprite does not touch read
        // back as WHITE.
        Image image = Image.createImage(6, 2);
        Graphics graphics = image.getGraphics();
        // 20 is Graphics.TOP | Graphics.LEFT (16 + 4), so x and y place the drawn cell's top-left
        // corner.
        SpriteDrawer.drawSprite(graphics, 9999, frame, x, 0, 20);
        int[] row = new int[6];
        image.getRGB(row, 0, 6, 0, 0, 6, 1);
        for (int i = 0; i < 6; ++i) {
            // Clearing the alpha byte lets the row compare equal to the plain RGB constants.
            row[i] &= 0xffffff;
        }
        return row;
    }

    @Test
    public void wholeImageOrTheKthSquareCellFromTheLeft() {
        assertArrayEquals(new int[]{RED, RED, GREEN, GREEN, BLUE, BLUE}, drawn(-1, 0));
        assertArrayEquals(new int[]{GREEN, GREEN, WHITE, WHITE, WHITE, WHITE}, drawn(2, 0));
        // Frame 3 is the blue cell, shifted two pixels right by x = 2.
        assertArrayEquals(new int[]{WHITE, WHITE, BLUE, BLUE, WHITE, WHITE}, drawn(3, 2));
        assertArrayEquals(new int[]{WHITE, WHITE, WHITE, WHITE, WHITE, WHITE}, drawn(4, 0));
    }
}
