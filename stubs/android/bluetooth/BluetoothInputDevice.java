/*
 * Stand-in for the input (HID host) profile under its name on the platform the app was written
 * for; later platforms renamed it and android-all no longer has it.
 */
package android.bluetooth;

/**
 * Holds only the action constant, unlike the platform class, which also implements
 * BluetoothProfile.
 */
public final class BluetoothInputDevice {
    public static final String ACTION_CONNECTION_STATE_CHANGED =
            "android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED";
}
