/*
 * Abstract game canvas that reads the device name and OS version once at construction, picks
 * screen size and input flags from them, and renders each frame through an off-screen buffer that
 * subclasses fill in drawContent. It registers itself for key, trackwheel, system and global
 * events. Those handlers turn raw platform keys into MIDP game codes through mapKeyCode and
 * mapToGameKey and forward them to keyPressed and keyReleased. Focus, backlight and power events
 * drive hideNotify/showNotify and the needsRepaint flag that paint consumes. Nearly all state is
 * static, so every instance shares device flags, key tracking and volume. Static helpers draw
 * image regions, clip rectangles and RGB data according to useClipDraw, and an optional overlay
 * shows a frame-rate counter and a log.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.Screen;
import net.rim.device.api.ui.UiApplication;

// Base canvas that adapts screen size, drawing and key handling to the device model,
// and can draw an FPS/debug overlay on top of the frame.
public abstract class DeviceCanvas extends Canvas implements KeyListener, TrackwheelListener, GlobalEventListener, SystemListener2
{

    public static int sentinel = -1;

    /**
     * Returned by the trackwheel, keyChar, keyRepeat and keyStatus handlers as their answer to the
     * platform, where true means default handling is skipped; the constructor sets it true for
     * several models.
     */
    public static boolean eventConsumed = false;
    public static boolean useAltSoftkeys = true;
    public static boolean hasTrackball = true;
    public static boolean trackwheelAsKeys = false;
    /**
     * Selects how drawImageRegion works: true draws the whole image under a clip rectangle, false
     * calls Graphics.drawRegion directly.
     */
    public static boolean useClipDraw = true;
    /**
     * Overwritten in every constructor branch, either from the model table or from the canvas's
     * own size; they size the back buffer and bound the debug overlay.
     */
    public static int screenHeight = 240, screenWidth = 320;
    /**
     * The device name's two leading digits, set in the constructor; many handlers branch on it.
     */
    public static int deviceModel = 88;
    public static boolean batteryChanged = false;
    public static boolean lowBattery = false;
    public static boolean powerIsOff = false;
    public static boolean trackwheelRolled = false;
    public static String deviceName;
    public static boolean showFps = false;
    /**
     * Initial capacity only; fpsLog holds String entries that drawDebugOverlay prints one per row.
     */
    static int fpsHistorySize = 4;
    static Vector fpsLog = new Vector(fpsHistorySize);
    /**
     * Time of the previous overlay draw; the FPS figure is computed from the gap since then.
     */
    static long lastFrameTime;

    /**
     * Two digits taken from the software version string; above 46, paint and the focus handlers
     * use focus polling and eventOccurred ignores global events.
     */
    public static int osVersion;

    /**
     * Set when the backlight comes back on; keyDown swallows keys for one second after it.
     */
    public static long lastBacklightOn = 0;
    public static boolean backlightOff = false;
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    /**
     * Cached on the first paint with osVersion above 46 and not refreshed afterwards.
     */
    Screen activeScreen = null;
    /**
     * Requests one hideNotify/showNotify cycle on the next focused paint; set by the focus,
     * backlight, key and timeout paths.
     */
    static boolean needsRepaint = false;
    static long lastPaintTime = System.currentTimeMillis();

    /**
     * Global event ids compared in eventOccurred to show, hide or skip.
     */
    public static long eventIdShow = -1270659756336956134L;
    public static long eventIdHide = -8246942408779309615L;
    public static long eventIdSkip = 945659952435832745L;
    /**
     * Master volume percentage, kept within 0 to 100 by increaseVolume and decreaseVolume.
     */
    public static int volume = 100;
    public static char lastKeyChar;
    private static long lastKeyTime = 0;
    private static char lastCycleChar = 0;
    /**
     * Each row is one multi-tap group; only a row's first character identifies the group, and
     * successive taps step along the row. Example: repeated 'E' within 1500 ms gives E, R, 1, then
     * E again.
     */
    static final char[][] multiTapTable =
    { 
        {'Q', 'W'}, {'E', 'R', '1'}, {'T', 'Y', '2'}, {'U', 'I', '3'},
        {'O', 'P'}, {'A', 'S'}, {'D', 'F', '4'}, {'G', 'H', '5'},
        {'J', 'K', '6'}, {'L'}, {'Z', 'X'}, {'C', 'V', '7'},
        {'B', 'N', '8'}, {'M', '9'}, {' ', '0'}
    };
    /**
     * True when the latest multi-tap character started a cycle (new group, or timeout); false when
     * a tap advances the same group within the window or the character belongs to no group.
     */
    public static boolean cycleReset = true;
    private static int lastKeyGroup = 0;
    public static char lastRawKey;
    /**
     * Time the -7 code was last pressed and passed to the game, or -1; keyRepeat measures the long
     * press from it and keyUp checks it before releasing.
     */
    public static long backKeyDownTime = -1;
    public static boolean keyHandled = false;
    /**
     * Raw keyCode currently held, or -1; only one key is tracked at a time.
     */
    public static int pressedKey = -1;
    /**
     * lastEnterTime and enterPending open a 500 ms window after sentinelKey in which the next key
     * press is swallowed; enterConsumed then swallows that key's release too.
     */
    public static long lastEnterTime = System.currentTimeMillis();
    public static boolean enterPending = false;
    public static boolean enterConsumed = false;
    /**
     * Raw key code that keyDown and keyUp treat as a refresh trigger rather than a game key.
     */
    public final int sentinelKey = 0x110000;

    /**
     * Set by keyStatus for one exact status value and cleared by any other; mapToGameKey uses it
     * to turn digits into number keys in state 15.
     */
    static boolean modifierHeld = false;

    public static GameImage leftSoftKeyIcon;
    public static GameImage rightSoftKeyIcon;
    public static GameImage indicatorIconOne;
    public static GameImage indicatorIconTwo;
    public static GameImage indicatorIconThree;
    public static GameImage indicatorIconFour;
    public static GameImage smallLeftIcon;
    public static GameImage smallRightIcon;
    public static GameImage[] iconSet;

    public static int modeOne = 1;
    public static int modeTwo = 2;
    public static int modeThree = 3;
    public static int modeFour = 4;
    public static int modeFive = 5;
    public static int modeSix = 6;
    public static int modeSeven = 7;
    public static int modeEight = 8;
    public static int modeNine = 9;
    /**
     * Read by mapToGameKey and loadSoftkeyIcons; the icons reflect its value at the time
     * loadSoftkeyIcons last ran.
     */
    public static boolean largeScreenMode = false;

    /**
     * Identifies the device, fills the static flags, allocates the back buffer, then registers
     * listeners; the buffer needs the screen size and loadSoftkeyIcons needs useAltSoftkeys, so
     * the model table must run first.
     */
    public DeviceCanvas()
    {
        // constructor block
        deviceName = DeviceInfo.getDeviceName();
        // The model is the name's first two characters as a number, so "9360" gives 93; a name not
        // starting with two digits makes Integer.parseInt throw NumberFormatException.
        deviceModel = Integer.parseInt(deviceName.substring(0, 2));
        String verString = DeviceInfo.getSoftwareVersion();
        // Joins the first and third characters of the version, so "4.6.1" gives 46; this relies on
        // a single-digit major and minor separated by one character.
        int vers = Integer.parseInt(verString.charAt(0) + "" + verString.charAt(2));
        osVersion = vers;

        // model 91 is handled like model 82
        if (deviceModel == 91) deviceModel = 82;

        // Branch order matters: the exact names "9020" and "9000" are tested before the generic
        // model 90 case, so they get their own sizes even though they parse to 90.
        if (deviceModel == 87)
        {
            useAltSoftkeys = false;
            hasTrackball = false;
            trackwheelAsKeys = false;
            useClipDraw = true;
        } else if (deviceModel == 83)
        {
            useAltSoftkeys = true;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = false;
            eventConsumed = true;
        } else if (deviceModel == 81)
        {
            eventConsumed = true;
            screenHeight = 260;
            screenWidth = 240;
            useAltSoftkeys = true;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = true;
        } else if (deviceName.equals("9020") || deviceModel == 97)
        {
            screenHeight = 360;
            screenWidth = 480;
            useAltSoftkeys = true;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = true;
            eventConsumed = true;
        } else if(deviceName.equals("9000"))
        {
            screenHeight = 320;
            screenWidth = 480;
            useAltSoftkeys = true;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = false;
            eventConsumed = false;
        }
        else if (deviceModel == 90)
        {
            screenHeight = 320;
            screenWidth = 480;
            useAltSoftkeys = false;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = false;
            eventConsumed = false;
        } else if (deviceModel == 89)
        {
            screenHeight = 360;
            screenWidth = 480;
            useAltSoftkeys = true;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = true;
            eventConsumed = true;
        } else if (deviceModel == 82)
        {
            screenHeight = 320;
            screenWidth = 240;
            useAltSoftkeys = true;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = false;
            eventConsumed = true;
        } else if (deviceModel == 96)
        {
            screenHeight = 360;
            screenWidth = 480;
            useAltSoftkeys = true;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = false;
            eventConsumed = true;
        } else if (deviceModel == 85 || deviceModel == 93 || deviceModel == 92)
        {
            if (deviceName.equals("9360"))
            {
                screenHeight = 360;
                screenWidth = 480;
                useAltSoftkeys = true;
                hasTrackball = true;
                trackwheelAsKeys = false;
                useClipDraw = true;
                eventConsumed = true;
            } else
            {
                screenHeight = 240;
                screenWidth = 320;
                useAltSoftkeys = true;
                hasTrackball = true;
                trackwheelAsKeys = false;
                useClipDraw = false;
                eventConsumed = true;
            }
        } else
        {
            // Unlisted models take the canvas's own size and leave eventConsumed at its current
            // value.
            screenHeight = getHeight();
            screenWidth = getWidth();
            useAltSoftkeys = true;
            hasTrackball = true;
            trackwheelAsKeys = false;
            useClipDraw = true;
        }

        // Everything drawContent renders lands here first, at the size chosen above.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        //Lets the current class listen for these events
        Application.getApplication().addKeyListener(this);
        Application.getApplication().addTrackwheelListener(this);
        Application.getApplication().addSystemListener(this);
        Application.getApplication().addGlobalEventListener(this);

        // Called last because the softkey layout depends on useAltSoftkeys set above.
        loadSoftkeyIcons();
    }

    public void batteryGood()
    {
        lowBattery = false;
    }

    public void batteryLow()
    {
        lowBattery = true;
    }

    public void batteryStatusChange(int status)
    {
        // Only flags that a change happened; the status value is not stored.
        batteryChanged = true;
    }

    public void powerOff()
    {
        powerIsOff = true;
    }

    public void powerUp()
    {
        powerIsOff = false;
    }

    public void backlightStateChange(boolean state)
    {
        // Recorded before any early return, so paint stops drawing even while in background or
        // unfocused.
        backlightOff = !state;

        // Nothing else happens in background, or, above OS 46, when the active screen lacks focus.
        if (!Application.getApplication().isForeground()
                || (!UiApplication.getUiApplication().getActiveScreen().isFocus()
                && osVersion > 46))
            return;

        // Backlight off stops sound and hides; above 46 it also requests a refresh cycle for when
        // painting resumes.
        if (!state)
        {
            if (osVersion > 46) needsRepaint = true;
            SpriteEngine.shutdownSound();
            hideNotify();
        } else if (state && Application.getApplication().isForeground())
        {
            // Starts the one-second key lockout checked in keyDown.
            lastBacklightOn = System.currentTimeMillis();
            showNotify();
        }
    }

    public void cradleMismatch(boolean mismatch)
    {

    }

    public void fastReset()
    {

    }

    public void powerOffRequested(int reason)
    {
        powerIsOff = true;
    }

    public void usbConnectionStateChange(int state)
    {
        // Only models 90, 82 and 85 react, and only to state 1, by running a hide/show cycle while
        // in foreground.
        if ((deviceModel == 90 || deviceModel == 82 || deviceModel == 85) && state == 1)
        {
            if (Application.getApplication().isForeground())
            {
                hideNotify();
                showNotify();
            }
        }
    }

    //<editor-fold desc="Screen and Core System" defaultstate="collapsed">
    /**
     * Paints the canvas to the display
     */
    public void paint(Graphics g)
    {
        if (backlightOff) return; //don't repaint when the backlight is off

        // force a refresh when no frame has been painted for a while
        if (System.currentTimeMillis() - lastPaintTime > 3000) needsRepaint = true;
        // Updated before the focus check, so the three-second timeout measures the gap between
        // paint calls rather than between drawn frames.
        lastPaintTime = System.currentTimeMillis();

        if (osVersion > 46)
        {
            // Focus is polled here on newer versions: an unfocused screen gets the last buffered
            // frame, sound stops, and needsRepaint arranges a hide/show cycle on the first focused
            // paint.
            if (activeScreen == null)
                activeScreen = UiApplication.getUiApplication().getActiveScreen();

            if (!activeScreen.isFocus())
            {
                g.drawImage(backBuffer, 0, 0, 0);
                needsRepaint = true;
                SpriteEngine.shutdownSound();
                return;
            }

            if (needsRepaint)
            {
                needsRepaint = false;
                hideNotify();
                showNotify();
            }
        }

        // Subclasses draw into the back buffer; the finished buffer is then copied to the screen
        // in one call.
        drawContent(backGraphics);

        g.drawImage(backBuffer, 0, 0, 0);

        // Drawn onto the screen graphics rather than the buffer, so the overlay never appears in
        // the buffered frame shown while unfocused.
        if (showFps) drawDebugOverlay(g);
    }

    /**
     * Empty here; subclasses override it to render a frame into the graphics they are given.
     */
    public void drawContent(Graphics g)
    {

    }
    //</editor-fold>

    public void eventOccurred(long guid, int data0, int data1, Object object0, Object object1)
    {
        // Global events are used only on OS 46 and below; newer versions rely on the focus polling
        // in paint.
        if (osVersion > 46) return;

        // shouldIgnoreEvents lets a subclass drop events while in background; the base returns
        // false.
        if (shouldIgnoreEvents() && !Application.getApplication().isForeground()) return;

        // Models 81 and 82 route through handleFocusEvent, except the skip id with both data
        // values zero. Other models: the show id shows even in background, the hide id and data0 1
        // hide only in foreground, and data0 0 or 2 show.
        if (deviceModel == 81 || deviceModel == 82)
        {
            if (guid == eventIdSkip && data0 == 0 && data1 == 0) return;
            handleFocusEvent(data0, data1, Application.getApplication().isForeground());
        } else
        {
            if (guid == eventIdShow)
            {
                showNotify();
            } else if (guid == eventIdHide)
            {
                if (Application.getApplication().isForeground())
                    hideNotify();
            } else if (data0 == 1)
            {                
                if (Application.getApplication().isForeground())
                    hideNotify();
            } else if (data0 == 2 || data0 == 0)
                showNotify();
        }
    }

    public boolean shouldIgnoreEvents()
    {
        return false;
    }

    public void handleFocusEvent(int data0, int data1, boolean isForeground)
    {
        // The pair (1, 0) hides for any model; the show pairs are acted on only for models 81 and
        // 82, and only in foreground.
        if(data0 == 1 && data1 == 0)
        {
            hideNotify();
            if (osVersion > 46) needsRepaint = true;
        } else if (deviceModel == 81 || deviceModel == 82)
        {
            if ((data0 == 0 && data1 == 0
                    || data0 == 2 && data1 == 0
                    || data0 == 2 && data1 == 1)
                    && isForeground)
                showNotify();
            else if ((data0 == 0 && data1 == 0
                    || data0 == 2 && data1 == 0)
                    && isForeground)
                showNotify();
        }
    }

    public boolean trackwheelClick(int status, int time)
    {
        // With trackwheelAsKeys a click becomes KEY_NUM5 and rolls become KEY_NUM2 for a negative
        // amount or KEY_NUM8 for a positive one; a zero roll sends nothing.
        if (trackwheelAsKeys)
        {
            keyPressed(Canvas.KEY_NUM5);
            return true;
        }
        return eventConsumed;
    }

    public boolean trackwheelRoll(int amount, int status, int time)
    {
        if (trackwheelAsKeys)
        {
            if (amount < 0)
            {
                keyPressed(Canvas.KEY_NUM2);
                trackwheelRolled = true;
            } else if (amount > 0)
            {
                keyPressed(Canvas.KEY_NUM8);
                trackwheelRolled = true;
            }
        }
        return eventConsumed;
    }

    public boolean trackwheelUnclick(int status, int time) {
        // 53 equals Canvas.KEY_NUM5, so each unclick releases the key a mapped click presses,
        // whether or not trackwheelAsKeys is set.
        keyReleased(53);
        return eventConsumed;
    }

    /**
     * Reduces a raw keyCode to its key with Keypad.key and rewrites four values into the codes the
     * other handlers test: 27 to -7, 4098 to -6, 18 to 2001, 17 to 2000; everything else passes
     * through.
     */
    int mapKeyCode(int orig)
    {
        int mappedCode = Keypad.key(orig);

        if (mappedCode == 27) return -7;
        if (mappedCode == 18) return 2001;
        if (mappedCode == 4098) return -6;
        if (mappedCode == 17) return 2000;

        return mappedCode;
    }

    public boolean handleVolumeKey(int code)
    {
        // 4096 raises and 4097 lowers the volume by 10; true tells keyDown the code was a volume
        // key.
        if (code == 4096)
        {
            increaseVolume(10);
            return true;
        } else if (code == 4097)
        {
            decreaseVolume(10);
            return true;
        }

        return false;
    }

    public boolean handleSystemKey(int code)
    {
        // True means the game must not see the code. 273 on models 90 and 83, 19 and 4099 are only
        // swallowed; 2001 sends the app to background and 2000 runs a hide/show cycle, each also
        // requesting a refresh above OS 46.
        if ((deviceModel == 90 || deviceModel == 83) && code == 273)
            return true;

        if (code == 19)
        {
            return true;
        }

        if (code == 4099)
        {
            return true;
        }

        if (code == 2001)
        {
            Application.getApplication().requestBackground();
            if (osVersion > 46) needsRepaint = true;
            hideNotify();
            return true;
        }

        if (code == 2000)
        {
            hideNotify();
            showNotify();
            if (osVersion > 46) needsRepaint = true;
            return true;
        }

        return false;
    }

    /**
     * Lists the codes whose release keyUp leaves to the platform by returning false.
     */
    public boolean isConsumedKey(int code)
    {
        if (code == 4099)
            return true;

        if (code == 2001)
        {
            return true;
        }

        if (code == 2000)
        {
            return true;
        }

        return false;
    }

    public void increaseVolume(int amt)
    {
        // Clamped at 100; a failure from the sound engine is ignored, so the stored volume still
        // changes.
        volume += amt;
        if (volume > 100) volume = 100;

        try
        {
            SpriteEngine.setMasterVolume(volume);
        } catch (Exception e)
        { }
    }

    public void decreaseVolume(int amt)
    {
        // Clamped at 0, with the same ignored failure as increaseVolume.
        volume -= amt;
        if (volume < 0) volume = 0;

        try
        {
            SpriteEngine.setMasterVolume(volume);
        } catch (Exception e)
        { }
    }

    //////////// MULTITAP HANDLER ////////////
    private static char cycleMultiTap(char keyPress)
    {
        long sysTime = System.currentTimeMillis();
        int group = -1;
        cycleReset = false;

        // Only a row's first character selects the group; any other character, including later
        // entries such as 'R', returns unchanged.
        for (int h = 0; h < multiTapTable.length; h++)
        {
            if (keyPress == multiTapTable[h][0])
            {
                group = h;
                break;
            }
        }

        if (group == -1) return keyPress;

        // Switching group within the window restarts the cycle, which cycleReset reports.
        if (lastKeyGroup != group) cycleReset = true;

        lastKeyGroup = group;

        // Within 1500 ms of the last tap the cycle advances from lastCycleChar. Trace for row {E,
        // R, 1}: last 'E' gives index 0 and returns 'R'; last '1' is the final index, so
        // nextLetter stays 0 and 'E' returns.
        if (sysTime - lastKeyTime < 1500)
        {
            // an unmatched previous character restarts the cycle at the first entry
            int index = multiTapTable[group].length - 1;
            int nextLetter = 0;

            outersearch:
            for (int h = 0; h < multiTapTable[group].length; h++)
            {
                if (lastCycleChar == multiTapTable[group][h])
                {
                    index = h;
                    break outersearch;
                }
            }

            if (index < multiTapTable[group].length - 1)
            {
                nextLetter = index + 1;
            }

            lastCycleChar = multiTapTable[group][nextLetter];
            lastKeyTime = sysTime;
            return multiTapTable[group][nextLetter];
        }

        // Outside the window the tap starts a new cycle on the pressed character itself.
        cycleReset = true;
        lastCycleChar = keyPress;
        lastKeyTime = sysTime;

        return keyPress;

    }
    //////////// END OF MULTITAP HANDLER ////////////

    //<editor-fold desc="Keys and Keyboard" defaultstate="collapsed">
    /**
     * Handles a key press. Returns true if the default device handling should
     * be ignored. Returns false if keyPressed on the parent canvas class (or
     * the class this canvas extends) should be executed.
     */
    public boolean keyDown(int keyCode, int time)
    {   //handles "keyDown" events
        // Keys within one second of the backlight coming on are swallowed.
        if (System.currentTimeMillis() - lastBacklightOn < 1000) return true;

        // key 0x110000 forces a refresh and swallows the next key press
        if (keyCode == sentinelKey)
        {
            lastEnterTime = System.currentTimeMillis();
            enterPending = true;

            hideNotify();
            showNotify();
            if (osVersion > 46) needsRepaint = true;

            return false;
        }

        // The first key down within 500 ms after the sentinel is swallowed; pressedKey and
        // enterConsumed make its release swallowed too.
        if (enterPending && System.currentTimeMillis() - lastEnterTime <= 500)
        {
            enterPending = false;
            enterConsumed = true;
            pressedKey = keyCode;

            return true;
        }

        // A second key down while one is held first releases the held key through keyUp and
        // swallows the new press, so the game sees at most one held key.
        if (pressedKey != -1)
        {
            keyUp(pressedKey, time);
            return true;
        }

        pressedKey = keyCode;

        char keyPress = Keypad.map(keyCode);
        lastKeyChar = keyPress;
        lastRawKey = (char) Keypad.key(keyCode);

        // On models 81 and 82 characters go through the multi-tap cycle, so lastKeyChar holds the
        // cycled character.
        if (deviceModel == 81 || deviceModel == 82) lastKeyChar = cycleMultiTap(keyPress);

        int code = mapKeyCode(keyCode);

        // A code of -1, and codes taken by handleSystemKey, return false for default handling;
        // volume keys still continue to the game path after adjusting the volume.
        if (code != -1)
        {
            if (handleVolumeKey(code))
            {
                try
                {
                    SpriteEngine.setMasterVolume(volume);
                } catch (Exception e)
                { }
            }

            if (!handleSystemKey(code))
            {
                // Records the press time of -7 for the long-press check in keyRepeat and the
                // release check in keyUp.
                if(code == -7) backKeyDownTime = System.currentTimeMillis();

                code = mapToGameKey(code);
                keyHandled = true;
                keyPressed(code);
                return true;
            }
        }

        return false;
    }

    public boolean keyUp(int keyCode, int time) {
        if(keyCode == sentinelKey) return false;

        // With nothing tracked the release is left to the platform; this covers a key already
        // released by the forced keyUp in keyDown.
        if (pressedKey == -1) return false;

        pressedKey = -1;

        if (enterConsumed)
        {
            enterConsumed = false;
            return true;
        }

        // 0xFFFF marks that no character is currently held.
        lastKeyChar = 0xFFFF;
        int code = mapKeyCode(keyCode);

        if (code != -1)
        {
            // The volume keys acted on the press; their release, like a system key's, does not
            // reach the game.
            if (code != 4096 && code != 4097 && !handleSystemKey(code))
            {
                // A -7 release whose press never reached the game, with backKeyDownTime still -1,
                // is swallowed so keyReleased gets no unmatched release.
                if (code == -7)
                {
                    if (backKeyDownTime != -1)
                    {
                        backKeyDownTime = -1;
                    }
                    else return true;
                }

                code = mapToGameKey(code);
                keyReleased(code);
            }

            // Codes listed in isConsumedKey return false so the platform also handles their
            // release; other codes are swallowed, and -1 falls through to false.
            if (!isConsumedKey(code))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Handles a key character press. Returns true if the default device
     * handling should be ignored.  Returns false if keyChar on the parent
     * canvas class (or the class this canvas extends) should be executed.
     */
    public boolean keyChar(char character, int status, int time)
    {
        return eventConsumed;
    }

    public boolean keyRepeat(int keyCode, int time)
    {
        //handles "keyRepeat" events
        System.out.println("key = " + mapKeyCode(keyCode));
        // Holding -7 for more than 1.5 s after its press sends the app to background; the check
        // runs on every repeat event while backKeyDownTime is set.
        if (mapKeyCode(keyCode) == -7 && backKeyDownTime != -1)
        {
            if (System.currentTimeMillis() - backKeyDownTime > 1500)
            {
                Application.getApplication().requestBackground();
                hideNotify();
            }
        }

        // On model 83, repeats of -6 are always swallowed.
        if (deviceModel == 83 && mapKeyCode(keyCode) == -6) return true;

        return eventConsumed;
    }

    public boolean keyStatus(int key, int time)
    {
        // Both flags are recomputed on every status event by exact comparison, so any other value
        // clears them.
        if (key == 16842753)
        {
            modifierHeld = true;
        } else
        {
            modifierHeld = false;
        }
        if (key == 16908322 || key == 16777282)
        {
            GameState.specialKeyStatus = true;
        } else
        {
            GameState.specialKeyStatus = false;
        }

        return eventConsumed;
    }

    protected int mapToGameKey(int keyCode)
    {
        // Works on codes from mapKeyCode. Code 8 always becomes -9; codes 1, 2, 5 and 6 become
        // KEY_NUM1, KEY_NUM4, KEY_NUM6 and KEY_NUM8.
        if (keyCode == 8)
            return -9;

        switch (keyCode)
        {
            case 1:
                return Canvas.KEY_NUM1;

            case 2:
                return Canvas.KEY_NUM4;

            case 5:
                return Canvas.KEY_NUM6;

            case 6:
                return Canvas.KEY_NUM8;

            // Code 36 becomes -7 in large-screen mode; otherwise it shares the 71 test, which
            // yields KEY_POUND only without alt softkeys, and else continues to the character
            // lookup.
            case 36:
                if (largeScreenMode) return -7;
                // falls through

            case 71:
                if (!useAltSoftkeys && !largeScreenMode) return Canvas.KEY_POUND;
                break;
        }

        // Remaining codes are looked up as characters with Keypad.map. In game state 15 digits
        // pass through raw unless modifierHeld, and '#' passes raw; otherwise digits become
        // KEY_NUM0 to KEY_NUM9.
        switch (Keypad.map(keyCode, 0x0101))
        {
            case '\n':
                if (GameState.state == 15) return Canvas.KEY_POUND;
                if(largeScreenMode) return -6;
                break;

            // Example: with useAltSoftkeys and largeScreenMode both false and state not 15, '#'
            // gives -6 and '@' gives -7, the codes the other handlers test; with alt softkeys '#'
            // gives KEY_POUND and '@' passes through.
            case '#':
                if (GameState.state == 15) return keyCode;
                if (!useAltSoftkeys && !largeScreenMode) return -6;
                return Canvas.KEY_POUND;

            case '*':
                return Canvas.KEY_STAR;

            case '0':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM0;

            case '1':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM1;

            case '2':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM2;

            case '3':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM3;

            case '4':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM4;

            case '5':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM5;

            case '6':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM6;

            case '7':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM7;

            case '8':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM8;

            case '9':
                if (GameState.state == 15 && !modifierHeld) return keyCode;

                return Canvas.KEY_NUM9;

            case '@':
                if (!useAltSoftkeys && !largeScreenMode && GameState.state != 15) return -7;
                return keyCode;
        }

        return keyCode;
    }

    public static void loadSoftkeyIcons()
    {
        //Load the softkey png, then cut each icon out of it as a region

        try
        {
            // The left/right softkey pair is chosen by largeScreenMode first, then useAltSoftkeys;
            // the other icons are the same in every mode.
            GameImage icons = GameImage.fromResource("/icon_softkey.png");

            if (largeScreenMode)
            {
                leftSoftKeyIcon = GameImage.subImage(icons, 37, 30, 11, 18, 0);
                rightSoftKeyIcon = GameImage.subImage(icons, 25, 30, 11, 18, 0);
            } else if (useAltSoftkeys)
            {
                leftSoftKeyIcon = GameImage.subImage(icons, 1, 15, 19, 14, 0);
                rightSoftKeyIcon = GameImage.subImage(icons, 22, 15, 19, 14, 0);
            } else
            {
                leftSoftKeyIcon = GameImage.subImage(icons, 1, 30, 11, 18, 0);
                rightSoftKeyIcon = GameImage.subImage(icons, 13, 30, 11, 18, 0);
            }

            indicatorIconOne = GameImage.subImage(icons, 0, 49, 17, 24, 0);
            indicatorIconTwo = GameImage.subImage(icons, 17, 49, 17, 24, 0);

            smallLeftIcon = GameImage.subImage(icons, 37, 30, 11, 18, 0);
            smallRightIcon = GameImage.subImage(icons, 37, 49, 11, 18, 0);

            indicatorIconThree = GameImage.subImage(icons, 1, 106, 15, 14, 0);
            indicatorIconFour = GameImage.subImage(icons, 36, 2, 11, 10, 0);

            iconSet = new GameImage[3];

            iconSet[0] = GameImage.subImage(icons, 1, 74, 31, 31, 0);
            iconSet[1] = GameImage.subImage(icons, 33, 74, 24, 24, 0);
            iconSet[2] = GameImage.subImage(icons, 33, 99, 18, 18, 0);
        } catch (Throwable t)
        {
            // Any failure, including a missing sheet, is only printed; fields not reached keep
            // their previous values, null on the first call.
            t.printStackTrace();
        }
    }

    public static void drawImageRegion(Graphics g, Image image, int x_src, int y_src, int width, int height,
            int transform, int x_dest, int y_dest, int anchor)
    {

        // With useClipDraw off the platform draws the region directly; transformed regions take
        // that path in either mode.
        if (!useClipDraw)
        {
            g.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
        } else
        {
            if (transform == 0)
            {
                if (anchor == (Graphics.HCENTER | Graphics.TOP))
                {
                    // The centring uses the region width, and the anchor is then reset to 0.
                    x_dest -= (width / 2);
                    anchor = 0;
                }

                // The caller's clip is saved and restored around the draw, so only the region's
                // rectangle is painted.
                int currentClipX = g.getClipX();
                int currentClipY = g.getClipY();
                int currentClipWidth = g.getClipWidth();
                int currentClipHeight = g.getClipHeight();

                clipTo(g, x_dest, y_dest, width, height);

                // Offsetting the whole image by the source corner puts the region at the
                // destination. Example with a top-left anchor: source (37, 30) drawn at (100, 50)
                // places the image at (63, 20) under clip (100, 50, 11, 18).
                g.drawImage(image, x_dest - x_src, y_dest - y_src,
                        anchor);

                g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);
            } else
            {
                g.drawRegion(image, x_src, y_src, width, height, transform, x_dest, y_dest, anchor);
            }
        }
    }

    /**
     * Narrows the current clip to its intersection with the rectangle. Example: clip (0, 0, 320,
     * 240) and rectangle (300, 10, 50, 20) give (300, 10, 20, 20).
     */
    public static void clipTo(Graphics g, int x, int y, int width, int height)
    {
        int currentClipX = g.getClipX();
        int currentClipY = g.getClipY();
        int currentClipWidth = g.getClipWidth();
        int currentClipHeight = g.getClipHeight();

        g.setClip(Math.max(currentClipX, x), Math.max(currentClipY, y),
                Math.min(currentClipX + currentClipWidth, x + width) - Math.max(currentClipX, x),
                Math.min(currentClipY + currentClipHeight, y + height) - Math.max(currentClipY, y));
    }

    public static void drawRgbRegion(Graphics g, int[] rgbData, int offset, int f, int x, int y, int w, int h,
            boolean b)
    {
        if (x >= 0 && y >= 0)
        {
            g.drawRGB(rgbData, offset, f, x, y, w, h, b);
        } else
        {
            // negative positions are drawn through a translated origin
            g.translate(x, y);
            g.drawRGB(rgbData, offset, f, 0, 0, w, h, b);
            // The translation is undone so later drawing keeps its origin.
            g.translate(-x, -y);
        }
    }

    public static void drawDebugOverlay(Graphics g)
    {
        // Measures time since the previous overlay draw, so the figure is the rate of paints with
        // showFps on.
        long delta = System.currentTimeMillis() - lastFrameTime;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int currentColor = g.getColor();
        Font currentFont = g.getFont();
        Font overlayFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        //Print Log
        g.setClip(0, 0, screenWidth, (overlayFont.getHeight() + 2) * (fpsLog.size() == 0 ? 1 : fpsLog.size()));
        // The clip covers one text row per log entry, at least one, so this full-screen fill only
        // darkens the log band.
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(overlayFont);
        g.setColor(0xFFFFFF);

        if (fpsLog.size() > 0)
        {
            for (int h = 0; h < fpsLog.size(); h++)
            {
                g.drawString((String) fpsLog.elementAt(h), 0, (overlayFont.getHeight() + 2) * h, 0);
            }
        }        

        //Print Counter
        g.setColor(0xAA);
        // The counter box starts four fifths across; for width 320 that is x 256.
        int leftPos = screenWidth - (screenWidth / 5);
        g.fillRect(leftPos, 0, screenWidth, overlayFont.getHeight() + 2);
        g.setColor(0xFFFF00);
        // Integer division of 1000 by the gap in ms: a 40 ms gap shows 25, and a zero gap counts
        // as 1 ms to avoid division by zero.
        g.drawString("FPS: " + (1000 / (delta == 0 ? 1 : delta)), leftPos + 2, 0, 0);

        //Restore
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(currentColor);
        g.setFont(currentFont);

        // Stamped after drawing, so the next delta includes this overlay's own cost.
        lastFrameTime = System.currentTimeMillis();
    }

    public int getGameAction(int keyCode)
    {
        // On models 81 and 82, '0' maps to no game action and '5' to FIRE; other keys use the
        // default mapping.
        if (deviceModel == 81 || deviceModel == 82)
        {
            if (keyCode == '0') return 0;
            if (keyCode == '5') return Canvas.FIRE;
        }

        return super.getGameAction(keyCode);
    }
    //</editor-fold>
}
