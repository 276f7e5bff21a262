// A plain stand-in for the device's API (not the device's own code): the active screen, whose
// focus DeviceCanvas checks before it paints. setFocused lets a caller deliver a focus change the
// way the device would (for example a dialog of the system taking the focus).
package net.rim.device.api.ui;

public class Screen {
    private boolean focus = true;

    public boolean isFocus() {
        return focus;
    }

    public void setFocused(boolean focused) {
        focus = focused;
    }
}
