package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen
extends Canvas {

    /**
     * Draws the text centred at (x, y) on a small white box with a black border.
     */
    public static void drawCenteredText(Graphics graphics, String text, int x, int y) {
        Font font = graphics.getFont();
        int w = font.stringWidth(text) + 8;
        int h = font.getHeight() + 4;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(x - w / 2, y - h / 2, w, h);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(x - w / 2, y - h / 2, w - 1, h - 1);
        graphics.drawString(text, x, y - h / 2 + 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The plain panel under the info and result text, in GomokuCanvas.backgroundRgb, over the top
     * of the board and above the score strip. The colour is left black for the text drawn on it.
     */
    public static void drawBackdrop(Graphics graphics, int w, int h) {
        int[] rgb = GomokuCanvas.backgroundRgb;
        graphics.setColor(rgb[0], rgb[1], rgb[2]);
        graphics.fillRect(4, 8, w - 8, h / 2 + 10);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(4, 8, w - 9, h / 2 + 9);
    }
}
