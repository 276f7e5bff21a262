import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's Canvas and core: every piece of game state lives here in statics, and the main loop
 * drives MenuController's state machine.
 */
public class GameState extends SceneEngine implements Runnable {

    // ---- part: core ----
    public GameState(MIDlet midlet, Display display) {
        super(midlet, display);
    }

    public void run() {
    }
}
