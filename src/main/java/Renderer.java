import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

/**
 * The drawing area of the online screens: the MIDlet, the canvas they draw on and its size, set
 * once the game's data is loaded.
 */
class Renderer {
    static MIDlet midlet;
    static Canvas canvas;
    static int width;
    static int height;

    /**
     * Until this runs the fields stay null and 0.
     */
    static void initRenderer(MIDlet m, Canvas c, int w, int h) {
        midlet = m;
        canvas = c;
        width = w;
        height = h;
    }
}
