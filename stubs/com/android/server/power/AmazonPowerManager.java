/*
 * Stand-in for the device's power service (system service "amazonpowermanagerservice"), which no
 * registry serves: it reports the last wake-up reason, as the host run sets it.
 */
package com.android.server.power;

import android.util.Log;

public class AmazonPowerManager {
    private static String sLastWakeUpReason;

    /** Host run: the reason of the last wake-up. */
    public static void setLastDeviceWakeUpReason(String reason) {
        sLastWakeUpReason = reason;
    }

    public String getLastDeviceWakeUpReason() {
        Log.i("AmazonPowerManager", "last wake-up reason: " + sLastWakeUpReason);
        return sLastWakeUpReason;
    }
}
