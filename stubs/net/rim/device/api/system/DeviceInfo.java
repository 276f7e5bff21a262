// A plain stand-in for the device's API (not the device's own code): the device name and OS
// version that DeviceCanvas reads to pick its screen size and quirks. A caller may set the two
// fields before the canvas is made, to stand for another model.
package net.rim.device.api.system;

public final class DeviceInfo {
    /** Model number: the first two digits pick the model (93 gives the 320x240 screen). */
    public static String deviceName = "9300";
    /** OS version "major.minor...": characters 0 and 2 give the version (50 = 5.0). */
    public static String softwareVersion = "5.0.0.0";

    private DeviceInfo() {
    }

    public static String getDeviceName() {
        return deviceName;
    }

    public static String getSoftwareVersion() {
        return softwareVersion;
    }
}
