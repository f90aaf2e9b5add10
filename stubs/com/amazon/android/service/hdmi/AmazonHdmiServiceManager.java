/*
 * Stand-in for the device's HDMI service (system service "AmazonHdmiService"), which no registry
 * serves: it reports whether media is playing, as the host run sets it.
 */
package com.amazon.android.service.hdmi;

import android.util.Log;

public class AmazonHdmiServiceManager {
    private static boolean sMediaPlaying;

    /** Host run: whether HDMI media is playing. */
    public static void setMediaPlaying(boolean playing) {
        sMediaPlaying = playing;
    }

    public boolean isMediaPlaying() {
        Log.i("AmazonHdmiService", "media playing: " + sMediaPlaying);
        return sMediaPlaying;
    }
}
