/*
 * Pairs an origin point with an optional Image built from ARGB pixels with alpha kept, leaving
 * image null when no pixels are given.
 */
import javax.microedition.lcdui.Image;

public final class ImageFrame {

    public int originX = 0;
    public int originY = 0;

    public Image image = null;

    public ImageFrame(int x, int y, int width, int height, int[] pixels) {
        this.image = null;
        this.originX = x;
        this.originY = y;
        if (pixels != null) {
            this.image = Image.createRGBImage(pixels, width, height, true);
        }
    }
}
