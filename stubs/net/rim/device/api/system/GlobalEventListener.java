// A plain stand-in for the device's API (not the device's own code): the global-event listener
// that DeviceCanvas implements. Application.postGlobalEvent delivers the events to it.
package net.rim.device.api.system;

public interface GlobalEventListener {
    void eventOccurred(long guid, int data0, int data1, Object object0, Object object1);
}
