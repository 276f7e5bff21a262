// A plain stand-in for the device's API (not the device's own code): the trackwheel listener that
// DeviceCanvas implements. Application.trackwheelClick/Unclick/Roll deliver the events to it.
package net.rim.device.api.system;

public interface TrackwheelListener {
    boolean trackwheelClick(int status, int time);

    boolean trackwheelUnclick(int status, int time);

    boolean trackwheelRoll(int amount, int status, int time);
}
