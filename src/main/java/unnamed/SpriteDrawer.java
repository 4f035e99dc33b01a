package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite id is the image /ID.png, loaded once. Frame -1 draws the whole image; frame k from 1 on
 * draws the k-th square cell from the left, whose side is the image's height.
 */
public class SpriteDrawer {
    private static final Hashtable images = new Hashtable();

    public static void drawSprite(Graphics graphics, int id, int frame, int x, int y, int anchor) {
        Image image = SpriteDrawer.getImage(id);
        if (frame == -1) {
            graphics.drawImage(image, x, y, anchor);
            return;
        }
        int side = image.getHeight();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        graphics.clipRect(x, y, side, side);
        graphics.drawImage(image, x - (frame - 1) * side, y, anchor);
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static synchronized Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image)images.get(key);
        if (image == null) {
            try {
                image = Image.createImage(new StringBuffer().append("/").append(id).append(".png").toString());
            } catch (java.io.IOException e) {
                throw new RuntimeException(e.toString());
            }
            images.put(key, image);
        }
        return image;
    }
}
