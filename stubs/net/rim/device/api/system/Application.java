// A plain stand-in for the device's API (not the device's own code). It keeps the listeners that
// DeviceCanvas registers and the foreground state. Where the device would deliver events (keys,
// trackwheel, backlight, USB, global events, going to the background and back), the methods
// below let a caller deliver them the same way: each is passed to every registered listener, in
// the order they were added, with the current time.
package net.rim.device.api.system;

import java.util.Vector;

public class Application {
    private static Application current;

    private final Vector keyListeners = new Vector();
    private final Vector trackwheelListeners = new Vector();
    private final Vector systemListeners = new Vector();
    private final Vector globalListeners = new Vector();
    private boolean foreground = true;

    protected Application() {
        current = this;
    }

    /** The running application (a UI application, made on first use). */
    public static Application getApplication() {
        // Makes a UiApplication on first use. The device's getApplication only returns the
        // application already running.
        if (current == null) {
            new net.rim.device.api.ui.UiApplication();
        }
        return current;
    }

    public void addKeyListener(KeyListener listener) {
        keyListeners.addElement(listener);
    }

    public void addTrackwheelListener(TrackwheelListener listener) {
        trackwheelListeners.addElement(listener);
    }

    public void addSystemListener(SystemListener2 listener) {
        systemListeners.addElement(listener);
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        globalListeners.addElement(listener);
    }

    public boolean isForeground() {
        return foreground;
    }

    /** Sends the application to the background, as the device's own background request does. */
    public void requestBackground() {
        foreground = false;
    }

    /** Brings the application back to the foreground. */
    public void requestForeground() {
        foreground = true;
    }

    private static int now() {
        return (int) System.currentTimeMillis();
    }

    // ---- delivery of key events (a keycode holds the key in its upper 16 bits, see Keypad) ----

    public boolean keyDown(int keycode) {
        boolean consumed = false;
        for (int i = 0; i < keyListeners.size(); i++) {
            consumed |= ((KeyListener) keyListeners.elementAt(i)).keyDown(keycode, now());
        }
        return consumed;
    }

    public boolean keyUp(int keycode) {
        boolean consumed = false;
        for (int i = 0; i < keyListeners.size(); i++) {
            consumed |= ((KeyListener) keyListeners.elementAt(i)).keyUp(keycode, now());
        }
        return consumed;
    }

    public boolean keyRepeat(int keycode) {
        boolean consumed = false;
        for (int i = 0; i < keyListeners.size(); i++) {
            consumed |= ((KeyListener) keyListeners.elementAt(i)).keyRepeat(keycode, now());
        }
        return consumed;
    }

    public boolean keyChar(char key, int status) {
        boolean consumed = false;
        for (int i = 0; i < keyListeners.size(); i++) {
            consumed |= ((KeyListener) keyListeners.elementAt(i)).keyChar(key, status, now());
        }
        return consumed;
    }

    public boolean keyStatus(int status) {
        boolean consumed = false;
        for (int i = 0; i < keyListeners.size(); i++) {
            consumed |= ((KeyListener) keyListeners.elementAt(i)).keyStatus(status, now());
        }
        return consumed;
    }

    // ---- delivery of trackwheel events ----

    public boolean trackwheelClick(int status) {
        boolean consumed = false;
        for (int i = 0; i < trackwheelListeners.size(); i++) {
            consumed |= ((TrackwheelListener) trackwheelListeners.elementAt(i)).trackwheelClick(status, now());
        }
        return consumed;
    }

    public boolean trackwheelUnclick(int status) {
        boolean consumed = false;
        for (int i = 0; i < trackwheelListeners.size(); i++) {
            consumed |= ((TrackwheelListener) trackwheelListeners.elementAt(i)).trackwheelUnclick(status, now());
        }
        return consumed;
    }

    public boolean trackwheelRoll(int amount, int status) {
        boolean consumed = false;
        for (int i = 0; i < trackwheelListeners.size(); i++) {
            consumed |= ((TrackwheelListener) trackwheelListeners.elementAt(i)).trackwheelRoll(amount, status, now());
        }
        return consumed;
    }

    // ---- delivery of system and global events ----

    /** The backlight went on (true) or off (false). */
    public void backlightStateChange(boolean on) {
        for (int i = 0; i < systemListeners.size(); i++) {
            ((SystemListener2) systemListeners.elementAt(i)).backlightStateChange(on);
        }
    }

    /** The USB connection state changed (1 = connected). */
    public void usbConnectionStateChange(int state) {
        for (int i = 0; i < systemListeners.size(); i++) {
            ((SystemListener2) systemListeners.elementAt(i)).usbConnectionStateChange(state);
        }
    }

    public void postGlobalEvent(long guid, int data0, int data1, Object object0, Object object1) {
        for (int i = 0; i < globalListeners.size(); i++) {
            ((GlobalEventListener) globalListeners.elementAt(i)).eventOccurred(guid, data0, data1, object0, object1);
        }
    }
}
