// A plain stand-in for the device's API (not the device's own code): the key listener that
// DeviceCanvas implements. Application.keyDown/keyUp/... deliver the events to it.
package net.rim.device.api.system;

public interface KeyListener {
    boolean keyChar(char key, int status, int time);

    boolean keyDown(int keycode, int time);

    boolean keyRepeat(int keycode, int time);

    boolean keyStatus(int keycode, int time);

    boolean keyUp(int keycode, int time);
}
