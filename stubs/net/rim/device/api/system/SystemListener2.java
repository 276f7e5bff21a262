// A plain stand-in for the device's API (not the device's own code): the system listener that
// DeviceCanvas implements (power, battery, backlight, USB). Application.backlightStateChange and
// usbConnectionStateChange deliver those events to it.
package net.rim.device.api.system;

public interface SystemListener2 {
    void batteryGood();

    void batteryLow();

    void batteryStatusChange(int status);

    void powerOff();

    void powerUp();

    void backlightStateChange(boolean on);

    void cradleMismatch(boolean mismatch);

    void fastReset();

    void powerOffRequested(int reason);

    void usbConnectionStateChange(int state);
}
