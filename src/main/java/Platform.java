import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game's platform layer, between the device canvas and the game: input, drawing helpers,
 * maths, resource packs, record stores, frame timing and the billing, store and ad objects.
 * Everything the game uses is static; the one canvas object is made by GameState.
 *
 * Input. Canvas key and pointer events (and DeviceCanvas's own calls of keyPressed/keyReleased)
 * are collected as they come; beginFrame() hands them to the frame that starts, so every query
 * below answers for the current frame. A key code becomes a key id through the table mapKey
 * fills (MenuController.registerKeyMappings: digits 0..9 are ids 6..15, letters 33..58, space 59,
 * enter 60, delete 61, the game actions UP 1, DOWN 2, LEFT 3, RIGHT 4); the platform adds the
 * soft keys (-6 left, id 18 select; -7 right, id 19 back), FIRE (id 5), '*' (16) and '#' (17).
 * A key code missing from the table is looked up by its game action.
 *
 * Resource packs ("/0".."/8", read with DataInputStream, so big-endian):
 * <pre>
 *   int count; int offset[count + 1]; then the data area
 * </pre>
 * Entry i is the bytes offset[i]..offset[i+1] of the data area; offset[count] is its length.
 * A typed entry (loadTable, readIntArray) starts with a u8 type: 1 byte[], 2 short[], 3 int[],
 * 4 byte[][], 5 short[][], 6 int[][]. A 1-D array is "int n" and n values; a 2-D array is
 * "int rows", then per row "int n" and n values. A text entry of pack "/6" is "int firstId;
 * int n" and n readUTF strings: string i has text id firstId + i.
 *
 * Record stores hold their data in record 1. The encrypted variants XOR the bytes with the key's
 * characters, repeated.
 */
public class Platform extends DeviceCanvas {

    /** The canvas object (for repaint requests). */
    static Platform instance;
    static MIDlet midlet;
    static Display display;

    // ---- billing, store account and ads ----

    static Billing billing = new Billing();
    static StoreAccount store = new StoreAccount();
    static AdService adService = new AdService();

    // ---- frame timing ----

    /** Frames per second the loop is held to. */
    static int frameLimit = 20;
    /** Milliseconds the last frame took. */
    static int frameTime;
    /** Milliseconds of all frames so far (blinking and other periodic effects use it). */
    static int frameCounter;
    static long frameStart;

    // ---- graphics ----

    /**
     * The Graphics the frame is drawn on. graphics, canvas and screenGraphics are names of the
     * same target; setGraphics sets all of them. The static drawing helpers draw on
     * currentGraphics, which SceneEngine also points elsewhere for a while (or at null to skip).
     */
    static Graphics graphics;
    static Graphics canvas;
    static Graphics screenGraphics;
    static Graphics currentGraphics;
    static int backgroundColor;
    static int alphaColor;
    private static int[] alphaLine;

    /** Sprite render modifiers: bit n set = render flag n (9 greyed look, 18 drawn at renderValue %). */
    static int renderFlags;
    static int renderValue = 100;
    /** Scaling of sprite drawing (beginScale / setScale / setScaled / endScale). */
    static int scaleId = -1;
    static int scalePercent = 100;
    static boolean scaled;

    /** The paint overlay layer of the game screen is drawn. */
    static boolean showOverlay;

    /**
     * Sprite sheets of pack "/4", by entry (GameState.spriteSheets). Declared here, in the base
     * class, so that GameState's other names for this array can be initialised from it.
     */
    static Clock[] spriteSheets = new Clock[195];

    // ---- sound ----

    /** Media-type hint for the sounds (see getMediaType). */
    static int soundBuffer;
    static boolean soundDisabled;

    // ---- keys ----

    static final int KEY_IDS = 64;
    /**
     * Guards the pending input state that the event thread and the frame share.
     */
    private static final Object inputLock = new Object();
    private static Hashtable keyMap = new Hashtable();
    private static boolean[] keysHeld = new boolean[KEY_IDS];
    private static boolean[] keysPressedPending = new boolean[KEY_IDS];
    private static boolean[] keysReleasedPending = new boolean[KEY_IDS];
    private static boolean[] keysPressed = new boolean[KEY_IDS];
    private static boolean[] keysReleased = new boolean[KEY_IDS];
    /**
     * First key id pressed since the last beginFrame, -1 none.
     */
    private static int pendingKey = -1;
    /** Key id pressed in this frame, -1 none. */
    private static int frameKey = -1;
    /** Key id pressed last, kept until clearKeys. */
    private static int lastKey = -1;

    // ---- pointer ----

    /** Pointer position in this frame. */
    static int pointerX;
    static int pointerY;
    /** Where the pointer went down. */
    static int pressX;
    static int pressY;
    /** The pointer position (touchX/Y) and its position in the previous frame (lastTouchX/Y). */
    static int touchX;
    static int touchY;
    static int lastTouchX;
    static int lastTouchY;
    /** The same pair for code that moves a cursor in place of the pointer (MenuController). */
    static int pointerCurX;
    static int pointerCurY;
    static int pointerLastX;
    static int pointerLastY;
    private static int prevPointerX;
    private static int prevPointerY;
    private static int rawX;
    private static int rawY;
    private static boolean rawDown;
    private static boolean pressedPending;
    private static boolean releasedPending;
    private static boolean draggedPending;
    private static boolean pointerDown;
    private static boolean pointerPressedNow;
    private static boolean pointerReleasedNow;
    private static boolean pointerDraggedNow;
    /** The pointer moved more than DRAG_DISTANCE from where it went down since the last press. */
    private static boolean dragging;
    /**
     * Pixels, per axis, from where the pointer went down.
     */
    static final int DRAG_DISTANCE = 8;

    // ---- maths ----

    static final int FIXED_SHIFT = 8;
    static Random randomGenerator = new Random();
    /** Crossing point set by intersect(). */
    static int hitX;
    static int hitY;

    // ---- resource packs and texts ----

    private static String packPath = "";
    private static int[] packOffsets;
    private static byte[] packData;
    /** Loaded text blocks of "/6": slot (entry % 6) -> Object[] {Integer firstId, String[] strings, Integer entry}. */
    private static Hashtable textBlocks = new Hashtable();

    static {
        // Mapped when the class loads, before the game's own table, which keeps them unless it
        // replaces them.
        mapKey(false, -6, 18);
        mapKey(false, -7, 19);
        mapKey(false, Canvas.KEY_STAR, 16);
        mapKey(false, Canvas.KEY_POUND, 17);
    }

    public Platform(Object midlet, Object display) {
        super();
        instance = this;
        // An argument of another type leaves the field as it was.
        if (midlet instanceof MIDlet) {
            Platform.midlet = (MIDlet) midlet;
        }
        if (display instanceof Display) {
            Platform.display = (Display) display;
        }
    }

    // =============================================================================================
    // Frame
    // =============================================================================================

    /**
     * Starts a frame: measures the time since the last frame and hands the input collected since
     * then to this frame. The main loop calls it first in every frame.
     */
    static void beginFrame() {
        long now = System.currentTimeMillis();
        // When frameStart is 0 (the first frame, or after startLoading or onLoadFinished) the
        // frame counts 0 ms, so a load does not jump frameCounter.
        frameTime = frameStart == 0 ? 0 : (int) (now - frameStart);
        frameStart = now;
        frameCounter += frameTime;
        // The event thread writes only the pending fields under this lock, and this swap moves
        // them into the frame's fields. An event that comes after the swap counts in the next
        // frame.
        synchronized (inputLock) {
            for (int i = 0; i < KEY_IDS; i++) {
                keysPressed[i] = keysPressedPending[i];
                keysReleased[i] = keysReleasedPending[i];
                keysPressedPending[i] = false;
                keysReleasedPending[i] = false;
            }
            // Only the first key to go down between two frames becomes this frame's key. Every key
            // that went down still shows in isKeyPressed.
            frameKey = pendingKey;
            pendingKey = -1;
            if (frameKey != -1) {
                lastKey = frameKey;
            }
            // The previous position is the last frame's, not the last event's, so a delta spans
            // exactly one frame.
            prevPointerX = pointerX;
            prevPointerY = pointerY;
            pointerX = rawX;
            pointerY = rawY;
            pointerPressedNow = pressedPending;
            pointerReleasedNow = releasedPending;
            pointerDraggedNow = draggedPending;
            pointerDown = rawDown;
            pressedPending = false;
            releasedPending = false;
            draggedPending = false;
        }
        // Copied outside the lock from the frame's values, so every pair of names agrees for the
        // whole frame.
        touchX = pointerX;
        touchY = pointerY;
        lastTouchX = prevPointerX;
        lastTouchY = prevPointerY;
        pointerCurX = pointerX;
        pointerCurY = pointerY;
        pointerLastX = prevPointerX;
        pointerLastY = prevPointerY;
    }

    /** Ends a frame: waits out the rest of the frame time that frameLimit allows. */
    static void endFrame() {
        // A limit of 0 or less runs the loop unthrottled and keeps the division above from
        // dividing by zero.
        if (frameLimit <= 0) {
            return;
        }
        // At frameLimit 20 a frame may take 1000 / 20 = 50 ms. A frame that took 30 ms sleeps 20
        // ms; one that took 50 ms or more only yields. frameStart is the start that beginFrame
        // set, so endFrame belongs after the beginFrame of the same frame.
        long left = 1000 / frameLimit - (System.currentTimeMillis() - frameStart);
        if (left > 0) {
            try {
                Thread.sleep(left);
            } catch (InterruptedException e) {
            }
        } else {
            Thread.yield();
        }
    }

    /** Asks for the next frame to be painted in full. */
    static void flushFrame() {
        if (instance != null) {
            instance.repaint();
        }
    }

    // =============================================================================================
    // Key and pointer events (called on the event thread)
    // =============================================================================================

    /** Maps key code `code` to key id `id`; an existing mapping of the code is kept unless `replace`. */
    static void mapKey(boolean replace, int code, int id) {
        Integer key = new Integer(code);
        // Without replace the first mapping of a code wins, so the soft keys of the static block
        // stay unless a mapping replaces them.
        if (replace || !keyMap.containsKey(key)) {
            keyMap.put(key, new Integer(id));
        }
    }

    /** Key id of a key code: from the table, else from its game action (FIRE is id 5); -1 none. */
    int keyId(int keyCode) {
        Integer id = (Integer) keyMap.get(new Integer(keyCode));
        if (id != null) {
            return id.intValue();
        }
        int action = 0;
        try {
            // getGameAction throws for a code that is not a valid key code; such a key has no id.
            action = getGameAction(keyCode);
        } catch (Exception e) {
            return -1;
        }
        // FIRE is fixed as id 5 and cannot be remapped through the table.
        if (action == Canvas.FIRE) {
            return 5;
        }
        if (action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT) {
            // The game action's value itself is looked up as a table key, so one mapping of an
            // action covers every key code that reports it.
            id = (Integer) keyMap.get(new Integer(action));
            if (id != null) {
                return id.intValue();
            }
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int id = keyId(keyCode);
        // Codes that map to no id, or to an id of 64 or more, are dropped.
        if (id < 0 || id >= KEY_IDS) {
            return;
        }
        synchronized (inputLock) {
            keysHeld[id] = true;
            keysPressedPending[id] = true;
            // A second press before the frame starts does not replace the first key.
            if (pendingKey == -1) {
                pendingKey = id;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int id = keyId(keyCode);
        if (id < 0 || id >= KEY_IDS) {
            return;
        }
        synchronized (inputLock) {
            // keysHeld follows the events at once, not per frame. A key pressed and released
            // between two frames is pressed, released and not held in the next frame.
            keysHeld[id] = false;
            keysReleasedPending[id] = true;
        }
    }

    protected void pointerPressed(int x, int y) {
        synchronized (inputLock) {
            rawX = x;
            rawY = y;
            rawDown = true;
            pressedPending = true;
            pressX = x;
            pressY = y;
            // Each press starts a new tap: dragging is cleared here and set again only by a move
            // of this press.
            dragging = false;
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (inputLock) {
            rawX = x;
            rawY = y;
            draggedPending = true;
            // Measured per axis from the press point. Pressed at (100, 100), dragged to (109,
            // 100): 9 > 8, so dragging. It stays set even if the pointer comes back, until the
            // next press.
            if (abs(x - pressX) > DRAG_DISTANCE || abs(y - pressY) > DRAG_DISTANCE) {
                dragging = true;
            }
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (inputLock) {
            rawX = x;
            rawY = y;
            rawDown = false;
            releasedPending = true;
        }
    }

    // =============================================================================================
    // Key queries (key ids, see the header)
    // =============================================================================================

    /** The key went down in this frame. */
    static boolean isKeyPressed(int id) {
        return id >= 0 && id < KEY_IDS && keysPressed[id];
    }

    static boolean wasKeyPressed(int id) {
        return isKeyPressed(id);
    }

    static boolean keyJustPressed(int id) {
        return isKeyPressed(id);
    }

    static boolean hasKey(int id) {
        return isKeyPressed(id);
    }

    /** The key is held down since an earlier frame (false in the frame it went down). */
    static boolean isKeyHeld(int id) {
        // Because keysHeld is live, a key released before the frame started is not held even if it
        // was held in the last frame.
        return id >= 0 && id < KEY_IDS && keysHeld[id] && !keysPressed[id];
    }

    static boolean keyHeld(int id) {
        return isKeyHeld(id);
    }

    /** The key came up in this frame. */
    static boolean isKeyReleased(int id) {
        return id >= 0 && id < KEY_IDS && keysReleased[id];
    }

    /** Id of the key pressed in this frame, -1 none. */
    static int getKeyAction() {
        return frameKey;
    }

    static int getKeyCode() {
        return frameKey;
    }

    static int keyCode() {
        return frameKey;
    }

    static int getKey() {
        return frameKey;
    }

    static int getState() {
        return frameKey;
    }

    static int pollKey() {
        return frameKey;
    }

    static int pollSoftKey() {
        return frameKey;
    }

    /** Id of the key pressed last, in this or an earlier frame, -1 none. */
    static int getLastKey() {
        return lastKey;
    }

    /** The player confirms: a key went down or the pointer was released in this frame. */
    static boolean isLoading() {
        // Any key, not only a confirm key, and any release, wherever it lands, count.
        return frameKey != -1 || pointerReleasedNow;
    }

    /** Drops this frame's key presses and releases (held keys stay held). */
    static void resetKeys() {
        // Pending events stay, so presses that came in since this frame started still count in the
        // next frame.
        synchronized (inputLock) {
            for (int i = 0; i < KEY_IDS; i++) {
                keysPressed[i] = false;
                keysReleased[i] = false;
            }
            frameKey = -1;
        }
    }

    /** Forgets every key: a key has to go down again before it counts. */
    static void clearKeys() {
        // Pending events go too: a key pressed during a load does not show up after it.
        synchronized (inputLock) {
            for (int i = 0; i < KEY_IDS; i++) {
                keysHeld[i] = false;
                keysPressed[i] = false;
                keysReleased[i] = false;
                keysPressedPending[i] = false;
                keysReleasedPending[i] = false;
            }
            frameKey = -1;
            pendingKey = -1;
            lastKey = -1;
        }
    }

    // =============================================================================================
    // Pointer queries
    // =============================================================================================

    static boolean isPointerDown() {
        return pointerDown;
    }

    /** The pointer went down in this frame. */
    static boolean isPointerPressed() {
        return pointerPressedNow;
    }

    static boolean isSmsReady() {
        return pointerPressedNow;
    }

    /** The pointer went down in this frame: a cursor delta measured now would be stale. */
    static boolean isEditing() {
        return pointerPressedNow;
    }

    /** The pointer came up in this frame (a tap ends). */
    static boolean isPointerReleased() {
        return pointerReleasedNow;
    }

    static boolean isSmsMode() {
        return pointerReleasedNow;
    }

    static boolean isTouchReleased() {
        return pointerReleasedNow;
    }

    static boolean isTapPending() {
        return pointerReleasedNow;
    }

    /**
     * The pointer came up on a list row in this frame: the list's tick (GameState.isFlagSet) took
     * the tap as the row's selection, so it confirms that row. A release on any other element
     * confirms nothing.
     */
    static boolean isDown() {
        // SceneEngine.selectedEntry decides; a release with no selected entry is not a confirm.
        return pointerReleasedNow && SceneEngine.selectedEntry != -1;
    }

    static boolean isKeyDown() {
        return isDown();
    }

    static boolean isReady() {
        return pointerReleasedNow;
    }

    /** The pointer moved while down in this frame. */
    static boolean isPointerDragged() {
        return pointerDraggedNow;
    }

    static boolean isHttpMode() {
        return pointerDraggedNow;
    }

    static boolean isTouchDragging() {
        return pointerDown && pointerDraggedNow;
    }

    /** Since it last went down, the pointer moved further than a tap allows. */
    static boolean isDragging() {
        return dragging;
    }

    static int pointerX() {
        return pointerX;
    }

    static int pointerY() {
        return pointerY;
    }

    static int getPointerX() {
        return pointerX;
    }

    static int getPointerY() {
        return pointerY;
    }

    static int getPrevPointerX() {
        return prevPointerX;
    }

    static int getPrevPointerY() {
        return prevPointerY;
    }

    static boolean isPointerInRect(int x, int y, int w, int h) {
        // Right and bottom edges are outside: x 10 and w 20 cover x 10..29.
        return pointerX >= x && pointerX < x + w && pointerY >= y && pointerY < y + h;
    }

    static boolean inRect(int x, int y, int w, int h) {
        return isPointerInRect(x, y, w, h);
    }

    /** The pointer lies in the rectangle {x, y, w, h}. */
    static boolean isPointerIn(int[] rect) {
        // rect holds {x, y, w, h}, not corners.
        return isPointerInRect(rect[0], rect[1], rect[2], rect[3]);
    }

    /**
     * Pointer test on a rectangle: mode 1 pressed inside in this frame, 2 released inside in this
     * frame, 3 dragged inside in this frame, 4 held down inside.
     */
    static boolean checkTouch(int mode, int x, int y, int w, int h) {
        if (!isPointerInRect(x, y, w, h)) {
            return false;
        }
        switch (mode) {
            case 1:
                return pointerPressedNow;
            case 2:
                return pointerReleasedNow;
            case 3:
                return pointerDraggedNow;
            case 4:
                return pointerDown;
            default:
                return false;
        }
    }

    static boolean hitTest(int mode, int x, int y, int w, int h) {
        return checkTouch(mode, x, y, w, h);
    }

    /** Drops this frame's pointer events (after they started a purchase or a pick-up). */
    static void clearScreen() {
        // Pending pointer events go too, so a tap that lands before the next frame does not act a
        // second time. Held state stays (isPointerDown).
        synchronized (inputLock) {
            pointerPressedNow = false;
            pointerReleasedNow = false;
            pointerDraggedNow = false;
            pressedPending = false;
            releasedPending = false;
            draggedPending = false;
            dragging = false;
        }
    }

    // =============================================================================================
    // Graphics
    // =============================================================================================

    /** Makes g the frame's Graphics and the target of the drawing helpers. */
    static void setGraphics(Graphics g) {
        graphics = g;
        canvas = g;
        screenGraphics = g;
        currentGraphics = g;
    }

    static void setColor(int rgb) {
        if (currentGraphics != null) {
            // The top byte is dropped: Graphics.setColor takes RGB only.
            currentGraphics.setColor(rgb & 0xFFFFFF);
        }
    }

    static void fillRect(int x, int y, int w, int h) {
        fillRect(currentGraphics, x, y, w, h);
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.fillRect(x, y, w, h);
        }
    }

    static void drawRect(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.drawRect(x, y, w, h);
        }
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        drawLine(currentGraphics, x1, y1, x2, y2);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        if (g != null) {
            g.drawLine(x1, y1, x2, y2);
        }
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH) {
        if (currentGraphics != null) {
            currentGraphics.drawRoundRect(x, y, w, h, arcW, arcH);
        }
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        if (currentGraphics != null) {
            currentGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        }
    }

    static void fillArc(int x, int y, int w, int h, int start, int arc) {
        if (currentGraphics != null) {
            currentGraphics.fillArc(x, y, w, h, start, arc);
        }
    }

    /**
     * Fills a rectangle with colours running from c1 to c2: left to right for mode
     * Graphics.LEFT (4), top to bottom otherwise (Graphics.TOP, 16).
     */
    static void fillGradient(int x, int y, int w, int h, int c1, int c2, int mode) {
        Graphics g = currentGraphics;
        if (g == null || w <= 0 || h <= 0) {
            return;
        }
        // Any mode but Graphics.LEFT runs top to bottom.
        boolean across = mode == Graphics.LEFT;
        int steps = across ? w : h;
        for (int i = 0; i < steps; i++) {
            // The shifts leave the higher channels in the value; mixChannel keeps the low 8 bits.
            int r = mixChannel(c1 >> 16, c2 >> 16, i, steps);
            int gr = mixChannel(c1 >> 8, c2 >> 8, i, steps);
            int b = mixChannel(c1, c2, i, steps);
            g.setColor((r << 16) | (gr << 8) | b);
            if (across) {
                g.drawLine(x + i, y, x + i, y + h - 1);
            } else {
                g.drawLine(x, y + i, x + w - 1, y + i);
            }
        }
    }

    private static int mixChannel(int a, int b, int i, int steps) {
        a &= 0xFF;
        b &= 0xFF;
        // The first line gets a, the last gets b exactly. From 0x00 to 0xFF over 3 lines the
        // channel is 0, 127 and 255. A single line is a.
        return steps <= 1 ? a : a + (b - a) * i / (steps - 1);
    }

    /** Colour (0xAARRGGBB) that fillAlphaRect blends over the picture. */
    static void setAlphaColor(int argb) {
        alphaColor = argb;
    }

    static void fillAlphaRect(Graphics g, int x, int y, int w, int h) {
        if (g == null || w <= 0 || h <= 0) {
            return;
        }
        // One buffer is kept for all calls and only grows; it holds one row of the colour.
        if (alphaLine == null || alphaLine.length < w) {
            alphaLine = new int[w];
        }
        for (int i = 0; i < w; i++) {
            alphaLine[i] = alphaColor;
        }
        for (int row = 0; row < h; row++) {
            // One row per call, so the buffer needs only w pixels: the scan length is w.
            drawRgbRegion(g, alphaLine, 0, w, x, y + row, w, 1, true);
        }
    }

    /** Colour that setViewport clears with. */
    static void setBackgroundColor(int rgb) {
        backgroundColor = rgb;
    }

    /** Clears the rectangle to the background colour and clips drawing to it. */
    static void setViewport(int x, int y, int w, int h) {
        Graphics g = currentGraphics;
        if (g == null) {
            return;
        }
        // The clip stays set after the call, so later drawing is held to the rectangle too.
        g.setClip(x, y, w, h);
        g.setColor(backgroundColor & 0xFFFFFF);
        g.fillRect(x, y, w, h);
    }

    static void drawImage(Graphics g, GameImage img, int x, int y, int anchor) {
        if (g != null && img != null && img.image != null) {
            g.drawImage(img.image, x, y, anchor);
        }
    }

    /** As drawImage, mirrored left to right when `mirror` is set. */
    static void drawImage(Graphics g, GameImage img, int x, int y, int anchor, boolean mirror) {
        if (!mirror) {
            drawImage(g, img, x, y, anchor);
        } else if (g != null && img != null && img.image != null) {
            g.drawRegion(img.image, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, x, y, anchor);
        }
    }

    /**
     * Draws w x h ARGB pixels from px (offset, scan line) at x, y; flags 1 flips left to right,
     * 2 top to bottom. With `alpha` the alpha channel is used. The two last arguments (a second
     * flag and a palette, -1) do not apply to ready ARGB pixels.
     */
    static void drawIndexed(Graphics g, int[] px, int offset, int scan, int x, int y, int w, int h,
            boolean alpha, boolean unused, int flags, int palette) {
        if (g == null || px == null || w <= 0 || h <= 0) {
            return;
        }
        int transform;
        // Top-to-bottom flipping is a left-to-right mirror turned 180 degrees; both flips are a
        // 180-degree turn.
        switch (flags & 3) {
            case 1:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
                break;
            case 2:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
                break;
            case 3:
                transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
                break;
            default:
                // Unflipped pixels are drawn from px as they are, with no copy.
                drawRgbRegion(g, px, offset, scan, x, y, w, h, alpha);
                return;
        }
        // createRGBImage takes a packed array, so the rows are copied out of the scan-line layout.
        // A new image is made for each flipped draw.
        int[] rgb = new int[w * h];
        for (int row = 0; row < h; row++) {
            System.arraycopy(px, offset + row * scan, rgb, row * w, w);
        }
        Image img = Image.createRGBImage(rgb, w, h, alpha);
        g.drawRegion(img, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---- clip ----

    static boolean hasClip(Graphics g) {
        return g != null;
    }

    static int getClipX(Graphics g) {
        return g == null ? 0 : g.getClipX();
    }

    static int getClipY(Graphics g) {
        return g == null ? 0 : g.getClipY();
    }

    static int getClipW(Graphics g) {
        // With no Graphics the clip is the whole screen.
        return g == null ? screenWidth : g.getClipWidth();
    }

    static int getClipH(Graphics g) {
        return g == null ? screenHeight : g.getClipHeight();
    }

    static int getClipX() {
        return getClipX(currentGraphics);
    }

    static int getClipY() {
        return getClipY(currentGraphics);
    }

    static int getClipW() {
        return getClipW(currentGraphics);
    }

    static int getClipH() {
        return getClipH(currentGraphics);
    }

    static int getClipWidth() {
        return getClipW(currentGraphics);
    }

    static int getClipHeight() {
        return getClipH(currentGraphics);
    }

    /** The area sprites are drawn in (Clock.setClipSize sets it). */
    static int getClipSizeWidth() {
        return Clock.clipWidth;
    }

    static int getClipSizeHeight() {
        return Clock.clipHeight;
    }

    static void setClip(int x, int y, int w, int h) {
        setClip(currentGraphics, x, y, w, h);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.setClip(x, y, w, h);
        }
    }

    /** Narrows the clip to its intersection with the rectangle. */
    static void clipRect(int x, int y, int w, int h) {
        intersectClip(currentGraphics, x, y, w, h);
    }

    static void intersectClip(int x, int y, int w, int h) {
        intersectClip(currentGraphics, x, y, w, h);
    }

    static void intersectClip(Graphics g, int x, int y, int w, int h) {
        if (g != null) {
            g.clipRect(x, y, w, h);
        }
    }

    /** Sets the clip of g: a redraw rectangle (redrawPass) or the whole canvas again. */
    static void setGraphicsClip(Graphics g, int x, int y, int w, int h, boolean redrawPass) {
        setClip(g, x, y, w, h);
    }

    // ---- sprite render modifiers ----

    static void setRenderFlag(int flag, boolean on) {
        if (on) {
            // Flags run 0..31: Java uses only the low 5 bits of a shift count, so flag 32 would be
            // bit 0 again.
            renderFlags |= 1 << flag;
        } else {
            renderFlags &= ~(1 << flag);
        }
    }

    static void enableRenderFlag(int flag) {
        setRenderFlag(flag, true);
    }

    static void disableRenderFlag(int flag) {
        setRenderFlag(flag, false);
    }

    static void setRenderValue(int value) {
        renderValue = value;
    }

    /** Starts scaling context `id` at 100 %. */
    static void beginScale(int id) {
        scaleId = id;
        scalePercent = 100;
    }

    /** Sets the scale of context `id` in percent (`axis` 1: both axes). */
    static void setScale(int id, int axis, int percent) {
        // A scale for any other context than the one begun is ignored.
        if (id == scaleId) {
            scalePercent = percent;
        }
    }

    static void setScaled(boolean on) {
        scaled = on;
    }

    static void endScale(int id) {
        // Ending another context leaves the current one as it is.
        if (id == scaleId) {
            scaleId = -1;
            scalePercent = 100;
            scaled = false;
        }
    }

    // =============================================================================================
    // Maths
    // =============================================================================================

    static int abs(int v) {
        // Integer.MIN_VALUE stays negative, since its negation does not fit in an int.
        return v < 0 ? -v : v;
    }

    static int clampAbs(int v) {
        return abs(v);
    }

    /** Size of a scroll offset (a position kept negative). */
    static int scaleValue(int v) {
        return abs(v);
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int minInt(int a, int b) {
        return min(a, b);
    }

    static int maxInt(int a, int b) {
        return max(a, b);
    }

    /** v, but not below `low`. */
    static int clampValue(int v, int low) {
        return max(v, low);
    }

    /** v kept between the two bounds, given in either order. */
    static int clamp(int bound1, int bound2, int v) {
        int lo = min(bound1, bound2);
        int hi = max(bound1, bound2);
        // clamp(10, 0, 15) and clamp(0, 10, 15) are both 10.
        return v < lo ? lo : (v > hi ? hi : v);
    }

    static long clamp(long bound1, long bound2, long v) {
        long lo = bound1 < bound2 ? bound1 : bound2;
        long hi = bound1 < bound2 ? bound2 : bound1;
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Integer square root (rounded down); 0 for v <= 0. */
    static int sqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        // The loops correct the double result by a step where it rounds over or under. sqrt(15) is
        // 3 and sqrt(16) is 4.
        int r = (int) Math.sqrt(v);
        while (r * r > v) {
            r--;
        }
        while ((r + 1) * (r + 1) <= v) {
            r++;
        }
        return r;
    }

    /** Fixed-point value (FIXED_SHIFT fraction bits) to int. */
    static int fromFixed(int fixed) {
        // An arithmetic shift rounds toward minus infinity: 640 (2.5) gives 2, and -1 gives -1,
        // not 0.
        return fixed >> FIXED_SHIFT;
    }

    /**
     * Signed distance of point (px, py) from the line through (x1, y1) and (x2, y2), in fixed
     * point; 0 when the two line points are the same.
     */
    static int lineDistance(int x1, int y1, int x2, int y2, int px, int py) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        int len = sqrt((int) (dx * dx + dy * dy));
        if (len == 0) {
            return 0;
        }
        long cross = dx * (py - y1) - dy * (px - x1);
        // Line (0,0)-(10,0) and point (3,5): len 10, cross 10 * 5 = 50, (50 << 8) / 10 = 1280,
        // that is 5.0. Points on the other side of the line give negative values.
        return (int) ((cross << FIXED_SHIFT) / len);
    }

    static int add(int a, int b) {
        return a + b;
    }

    static int subtract(int a, int b) {
        return a - b;
    }

    static int multiply(int a, int b) {
        return a * b;
    }

    /** a / b rounded toward zero; 0 when b is 0. */
    static int divide(int a, int b) {
        // Rounds toward zero: divide(-7, 2) is -3.
        return b == 0 ? 0 : a / b;
    }

    /** Lower corner of an intersection (the larger left or top). */
    static int addClamped(int a, int b) {
        return max(a, b);
    }

    /** Upper corner of an intersection (the smaller right or bottom). */
    static int addClampedLow(int a, int b) {
        return min(a, b);
    }

    /** Random int in lo..hi-1; lo when the range is empty. */
    static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // random(3, 6) gives 3, 4 or 5, never 6.
        return lo + randomGenerator.nextInt(hi - lo);
    }

    static int randomInt(int lo, int hi) {
        return random(lo, hi);
    }

    static int randomIn(int lo, int hi) {
        return random(lo, hi);
    }

    // ---- rectangles as corners {left, top, right, bottom}, edges included ----

    static boolean rectsOverlap(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        // Edges are included, so {0,0,10,10} and {10,0,20,10}, which only touch, overlap.
        return l1 <= r2 && l2 <= r1 && t1 <= b2 && t2 <= b1;
    }

    static boolean rectsIntersect(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return rectsOverlap(l1, t1, r1, b1, l2, t2, r2, b2);
    }

    static boolean intersects(int[] a, int[] b) {
        return rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    static boolean tileMatches(int[] a, int[] b) {
        return intersects(a, b);
    }

    /** Grows rectangle r to cover corners l, t, r, b too. */
    static void unionRect(int[] rect, int l, int t, int r, int b) {
        rect[0] = min(rect[0], l);
        rect[1] = min(rect[1], t);
        rect[2] = max(rect[2], r);
        rect[3] = max(rect[3], b);
    }

    /** Grows rectangle a to cover rectangle b too. */
    static void unionRect(int[] a, int[] b) {
        unionRect(a, b[0], b[1], b[2], b[3]);
    }

    static void copyValue(int[] dst, int[] src) {
        // dst grows to cover src; it is not overwritten with src.
        unionRect(dst, src);
    }

    /**
     * Crossing of segment (x1,y1)-(x2,y2) with segment (x3,y3)-(x4,y4): 1 and the point in
     * hitX/hitY when they cross, 0 otherwise (parallel segments never cross).
     */
    static int intersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // d is the cross product of the two directions. It is 0 for parallel segments, even
        // collinear ones that share points.
        long d = (long) (x2 - x1) * (y4 - y3) - (long) (y2 - y1) * (x4 - x3);
        if (d == 0) {
            return 0;
        }
        long tn = (long) (x3 - x1) * (y4 - y3) - (long) (y3 - y1) * (x4 - x3);
        long un = (long) (x3 - x1) * (y2 - y1) - (long) (y3 - y1) * (x2 - x1);
        // With d made positive, both parameters can be tested against 0..d.
        if (d < 0) {
            d = -d;
            tn = -tn;
            un = -un;
        }
        // Ends are included, so segments that meet at an end point cross.
        if (tn < 0 || tn > d || un < 0 || un > d) {
            return 0;
        }
        // The point is taken along the first segment, rounded toward zero. (0,0)-(10,10) against
        // (0,10)-(10,0): d 200 and tn 100 give (5, 5).
        hitX = (int) (x1 + (x2 - x1) * tn / d);
        hitY = (int) (y1 + (y2 - y1) * tn / d);
        return 1;
    }

    /** Big-endian unsigned 16-bit value at b[off]. */
    static int readUnsignedShort(byte[] b, int off) {
        // Masking keeps the sign of each byte out of the result.
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    // =============================================================================================
    // Logging and system
    // =============================================================================================

    static void log(String s) {
        System.out.println(s);
    }

    static void logDebug(String s) {
        log(s);
    }

    static void logTagged(String s, String tag, int level) {
        log("[" + tag + "] " + s);
    }

    static void logException(Exception e) {
        log("Exception: " + e);
        e.printStackTrace();
    }

    /** Reports a broken assumption: when `ok` is false the message is logged. */
    static void check(boolean ok, String message) {
        if (!ok) {
            log("CHECK FAILED: " + message);
        }
    }

    /** Logs the memory in use and the open pack. */
    static void dumpState() {
        Runtime rt = Runtime.getRuntime();
        log("memory used " + (rt.totalMemory() - rt.freeMemory()) + " of " + rt.totalMemory()
                + ", pack \"" + packPath + "\", frame " + frameTime + " ms");
    }

    /** A property of the MIDlet (JAD or manifest), null when absent. */
    static String getProperty(String name) {
        // Null before the constructor has run or when no MIDlet was given.
        return midlet == null ? null : midlet.getAppProperty(name);
    }

    /** The web link the options screen offers (the MIDlet's info URL), null when none. */
    static String getUrl() {
        return getProperty("MIDlet-Info-URL");
    }

    /** Hands the URL to the device to open. */
    static void openUrl(String url) {
        if (midlet == null || url == null) {
            return;
        }
        try {
            // A request the device cannot handle throws; it is logged and the game goes on.
            midlet.platformRequest(url);
        } catch (Exception e) {
            log("openUrl " + url + ": " + e);
        }
    }

    /** MIME type of a sound by its type hint: 0 WAV, 1 MIDI, 2 AMR, 3 MP3. */
    static String getMediaType(int hint) {
        switch (hint) {
            case 1:
                return "audio/midi";
            case 2:
                return "audio/amr";
            case 3:
                return "audio/mpeg";
            default:
                return "audio/x-wav";
        }
    }

    static void releaseMemory() {
        System.gc();
    }

    static void resetState() {
        System.gc();
    }

    static void refreshResources() {
        System.gc();
    }

    static void finishLoad() {
        System.gc();
    }

    /** A long load starts: memory is collected and its time is not counted as a frame. */
    static void startLoading() {
        System.gc();
        // frameStart 0 makes the next beginFrame count a 0 ms frame.
        frameStart = 0;
    }

    /** A long load ended: keys pressed during it are dropped and its time is not counted as a frame. */
    static void onLoadFinished() {
        // Keys pressed while loading were meant for no screen, so they are dropped.
        clearKeys();
        frameStart = 0;
    }

    // =============================================================================================
    // Resource packs
    // =============================================================================================

    /** Reads pack `name` whole: {int[] offsets, byte[] data}. */
    private static Object[] readPackFile(String name) throws IOException {
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        DataInputStream d = new DataInputStream(in);
        try {
            int count = d.readInt();
            // count + 1 offsets: the last is the size of the data area, which follows them at
            // once.
            int[] offsets = new int[count + 1];
            for (int i = 0; i <= count; i++) {
                offsets[i] = d.readInt();
            }
            byte[] data = new byte[offsets[count]];
            d.readFully(data);
            return new Object[] { offsets, data };
        } finally {
            // Closing the DataInputStream closes the resource stream under it too.
            d.close();
        }
    }

    private static byte[] entryOf(int[] offsets, byte[] data, int index) {
        // Valid indexes are 0..count-1, one fewer than the offsets.
        if (offsets == null || index < 0 || index >= offsets.length - 1) {
            return null;
        }
        int len = offsets[index + 1] - offsets[index];
        byte[] out = new byte[len];
        System.arraycopy(data, offsets[index], out, 0, len);
        return out;
    }

    /** Makes pack `name` the current pack (closing the one open before). */
    static void openPack(String name) {
        // The same pack is not read again. A pack whose read failed left packData null, so it is
        // tried again.
        if (name.equals(packPath) && packData != null) {
            return;
        }
        // Closed before the read, so after a failed read no pack is current and getCurrentPath is
        // "".
        closePack();
        try {
            Object[] pack = readPackFile(name);
            packOffsets = (int[]) pack[0];
            packData = (byte[]) pack[1];
            packPath = name;
        } catch (IOException e) {
            log("openPack " + name + ": " + e);
        }
    }

    static void loadResource(String name) {
        openPack(name);
    }

    static void beginLoad(String name) {
        openPack(name);
    }

    /** Starts a load bracket: nothing is left open from before. */
    static void beginLoad() {
        closePack();
    }

    static void closePack() {
        packPath = "";
        packOffsets = null;
        packData = null;
    }

    static void endLoad() {
        closePack();
    }

    /** As openPack, but a missing pack throws, so the caller can do without it. */
    static void openRoot(String name) throws IOException {
        // Read before the old pack is closed, so a missing pack throws and leaves the current pack
        // open.
        Object[] pack = readPackFile(name);
        closePack();
        packOffsets = (int[]) pack[0];
        packData = (byte[]) pack[1];
        packPath = name;
    }

    /** Path of the current pack, "" when none is open. */
    static String getCurrentPath() {
        return packPath;
    }

    /** Bytes of entry `index` of the current pack, null when there is no such entry. */
    static byte[] readBytes(int index) {
        return entryOf(packOffsets, packData, index);
    }

    static byte[] readPackEntry(int index) {
        return readBytes(index);
    }

    /** Entry `index` of pack `name` from `offset` on, read without changing the current pack. */
    static byte[] loadFile(String name, int index, int offset) throws IOException {
        byte[] entry;
        // Another pack is read whole for one entry and then let go; the current pack stays.
        if (name.equals(packPath) && packData != null) {
            entry = readBytes(index);
        } else {
            Object[] pack = readPackFile(name);
            entry = entryOf((int[]) pack[0], (byte[]) pack[1], index);
        }
        if (entry == null) {
            throw new IOException("no entry " + index + " in " + name);
        }
        if (offset <= 0) {
            return entry;
        }
        // An entry of 10 bytes from offset 4 gives 6 bytes; from offset 12 it gives none.
        byte[] out = new byte[Math.max(0, entry.length - offset)];
        System.arraycopy(entry, Math.min(offset, entry.length), out, 0, out.length);
        return out;
    }

    /** Typed entry `index` of the current pack (see the header), null when absent or unreadable. */
    static Object loadTable(int index) {
        byte[] entry = readBytes(index);
        if (entry == null) {
            return null;
        }
        try {
            return decodeTable(entry);
        } catch (IOException e) {
            log("loadTable " + index + " of " + packPath + ": " + e);
            return null;
        }
    }

    static Object readIntArray(int index) {
        return loadTable(index);
    }

    static Object decodeTable(byte[] entry) throws IOException {
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(entry));
        int type = d.readUnsignedByte();
        if (type >= 1 && type <= 3) {
            return readArray(d, type);
        }
        if (type >= 4 && type <= 6) {
            int rows = d.readInt();
            Object[] table;
            if (type == 4) {
                table = new byte[rows][];
            } else if (type == 5) {
                table = new short[rows][];
            } else {
                table = new int[rows][];
            }
            for (int r = 0; r < rows; r++) {
                // Row types 4, 5 and 6 read rows of types 1, 2 and 3.
                table[r] = readArray(d, type - 3);
            }
            return table;
        }
        throw new IOException("table type " + type);
    }

    private static Object readArray(DataInputStream d, int type) throws IOException {
        int n = d.readInt();
        if (type == 1) {
            byte[] a = new byte[n];
            d.readFully(a);
            return a;
        }
        if (type == 2) {
            short[] a = new short[n];
            for (int i = 0; i < n; i++) {
                a[i] = d.readShort();
            }
            return a;
        }
        // Only type 3 reaches here; decodeTable passes no other.
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = d.readInt();
        }
        return a;
    }

    // ---- texts ("/6") ----

    /** Loads text entry `index` of `pack` (the text pack) so that getString finds its strings. */
    static void notifyLoaded(String pack, int index) {
        try {
            byte[] entry = loadFile(pack, index, 0);
            DataInputStream d = new DataInputStream(new ByteArrayInputStream(entry));
            int firstId = d.readInt();
            int n = d.readInt();
            String[] strings = new String[n];
            for (int i = 0; i < n; i++) {
                strings[i] = d.readUTF();
            }
            // Six entries a language: an entry takes the slot of the same entry of another language.
            textBlocks.put(new Integer(index % 6), new Object[] { new Integer(firstId), strings, new Integer(index) });
        } catch (IOException e) {
            log("notifyLoaded " + pack + " " + index + ": " + e);
        }
    }

    /** Unloads text entry `index` (unless another language's entry has taken its slot). */
    static void releaseQuiet(int index) {
        Object[] block = (Object[]) textBlocks.get(new Integer(index % 6));
        // Removed only when the slot still holds this very entry.
        if (block != null && ((Integer) block[2]).intValue() == index) {
            textBlocks.remove(new Integer(index % 6));
        }
    }

    /** Text `id` from the loaded text entries; "T" and the id when none holds it. */
    static String getString(int id) {
        // Hashtable order is not fixed, so id ranges of two loaded blocks are not meant to
        // overlap.
        java.util.Enumeration e = textBlocks.elements();
        while (e.hasMoreElements()) {
            Object[] block = (Object[]) e.nextElement();
            int first = ((Integer) block[0]).intValue();
            String[] strings = (String[]) block[1];
            if (id >= first && id < first + strings.length) {
                return strings[id - first];
            }
        }
        // getString(12) with no block holding id 12 gives "T12".
        return "T" + id;
    }

    // =============================================================================================
    // Record stores (data in record 1)
    // =============================================================================================

    /** Record 1 of store `name`, null when the store or the record is missing. */
    static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // A record store's first record gets id 1, so data lives in record 1 and an empty
            // store has no data.
            if (rs.getNumRecords() == 0) {
                return null;
            }
            return rs.getRecord(1);
        } catch (Exception e) {
            // A missing store, a missing record and a read failure all give null.
            return null;
        } finally {
            closeQuietly(rs);
        }
    }

    /** Writes data as record 1 of store `name`, making the store when needed. */
    static void writeRecord(String name, byte[] data) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            int len = data == null ? 0 : data.length;
            if (rs.getNumRecords() == 0) {
                // The first addRecord to a new store gets id 1, the record readRecord reads.
                rs.addRecord(data, 0, len);
            } else {
                rs.setRecord(1, data, 0, len);
            }
        } finally {
            closeQuietly(rs);
        }
    }

    static void deleteRecord(String name) throws RecordStoreNotFoundException, RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    private static void closeQuietly(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /** data XOR the key's characters, repeated (a new array; null stays null). */
    static byte[] xorWithKey(byte[] data, String key) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[data.length];
        int k = key == null ? 0 : key.length();
        for (int i = 0; i < data.length; i++) {
            // XOR is its own inverse: the same key turns stored bytes back into the written ones.
            // Byte 0x10 with key character 'a' (0x61) is stored as 0x71.
            out[i] = k == 0 ? data[i] : (byte) (data[i] ^ key.charAt(i % k));
        }
        return out;
    }

    static byte[] readEncrypted(String name, String key) {
        return xorWithKey(readRecord(name), key);
    }

    static byte[] loadEncrypted(String name, String key) {
        return readEncrypted(name, key);
    }

    static byte[] loadRecord(String name, String key) {
        return readEncrypted(name, key);
    }

    static void writeEncrypted(String name, byte[] data, String key) throws RecordStoreException {
        writeRecord(name, xorWithKey(data, key));
    }

    static void saveRecord(String name, byte[] data, String key) throws RecordStoreException {
        writeEncrypted(name, data, key);
    }

    // =============================================================================================
    // In-app purchase queries (answered by the billing object)
    // =============================================================================================

    /** Billing provider number (1..13), 0 when there is none. */
    static int getProviderCode() {
        return billing.getProviderCode();
    }

    /** Number of price points of a category. */
    static int getPriceCount(String category) {
        return billing.getPriceCount(category);
    }

    /** Value class (1..6) of price point `index`, 0 when there is none. */
    static int getPriceValue(int index, String category) {
        return billing.getPriceValue(index, category);
    }

    /** Amount of currency price point `index` gives, 0 when there is none. */
    static int getPriceDisplay(int index, String category) {
        return billing.getPriceAmount(index, category);
    }

    static long getPriceAtIndex(long unused, int index, String category) {
        return billing.getPriceAmount(index, category);
    }

    /** Bonus percent of price point `index` of the cash category. */
    static int getPriceBonus(int index) {
        return billing.getPriceBonus(index);
    }

    /** Price of point `index` against the first point of the cash category, 0 when there is none. */
    static float getPriceRatio(int index) {
        return billing.getPriceRatio(index);
    }

    /** Price point (1-based) of the last paid purchase, 0 none. */
    static int getLastPricePoint() {
        return billing.lastPricePoint;
    }

    /** Currency the paid purchases credited (the argument is not used), 0 none. */
    static long getTimestamp(long unused) {
        return billing.credited;
    }

    /** Names of the items bought while the game was not running, null none. */
    static String[] getOfflineItems() {
        return billing.offlineItems;
    }
}
