/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DeviceControl, not the real one.
 * It holds only the member the game uses. There is no vibrator here, so it does nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    private DeviceControl() {
    }

    public static void stopVibra() {
    }
}
