// A plain stand-in for the device's API (not the device's own code). A keycode holds the key in
// its upper 16 bits and the key status in its lower 16 bits; in this stand-in every character has
// its own key, so a key is the character it types (for example '5' or 'A') or a control key code
// (27 escape, 4098 menu, 17 send, 18 end, 4096/4097 volume up/down, 8 backspace, 10 enter).
package net.rim.device.api.ui;

public final class Keypad {
    private Keypad() {
    }

    /** The keycode a key gives with a status, as the device delivers it. */
    public static int keycode(char key, int status) {
        return (key << 16) | (status & 0xFFFF);
    }

    /** The key of a keycode. */
    public static int key(int keycode) {
        return keycode >>> 16;
    }

    /** The character a keycode types. */
    public static char map(int keycode) {
        return (char) key(keycode);
    }

    /** The character a key types with a status; every character has its own key here. */
    public static char map(int key, int status) {
        // The status is ignored here. On the device, the keyboard layout and the shift or alt
        // status pick the character.
        return (char) key;
    }
}
