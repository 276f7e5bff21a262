import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Wraps a MIDP Image and forwards each call to it. The static factories build the wrapped image
 * from a region of another image, a blank size, a resource path or an ARGB array.
 */
public class GameImage {
    Image image;

    public static GameImage subImage(GameImage src, int x, int y,
            int width, int height, int transform) {
        return new GameImage(Image.createImage(src.image, x, y,
                width, height, transform));
    }

    public static GameImage createBlank(int width, int height) {
        return new GameImage(Image.createImage(width, height));
    }

    public static GameImage fromResource(String name)
            throws IOException {
        return new GameImage(Image.createImage(name));
    }

    public static GameImage fromRgb(int[] rgb, int width, int height,
            boolean hasAlpha) {
        return new GameImage(Image.createRGBImage(rgb, width, height,
                hasAlpha));
    }

    /**
     * This only works on images made by createBlank. MIDP returns immutable images from the other
     * three factories, and getGraphics throws IllegalStateException for those.
     */
    public Graphics getGraphics() {
        return this.image.getGraphics();
    }

    public int getWidth() {
        return this.image.getWidth();
    }

    public int getHeight() {
        return this.image.getHeight();
    }

    public void getRGB(int[] rgbData, int offset, int scanline, int x,
            int y, int width, int height) {
        this.image.getRGB(rgbData, offset, scanline, x, y, width, height);
    }

    public GameImage(Image img) {
        this.image = img;
    }

    /**
     * Leaves image null, so every instance method throws NullPointerException until the field is
     * set.
     */
    public GameImage() {
    }
}
