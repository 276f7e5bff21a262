// A plain stand-in for the device's API (not the device's own code): the UI application and its
// active screen.
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

public class UiApplication extends Application {
    private Screen activeScreen = new Screen();

    public UiApplication() {
    }

    public static UiApplication getUiApplication() {
        return (UiApplication) Application.getApplication();
    }

    public Screen getActiveScreen() {
        return activeScreen;
    }
}
