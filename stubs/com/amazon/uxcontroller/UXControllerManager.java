/*
 * Stand-in for the system UI's notifier (com.amazon.uxcontroller), which no registry serves: it
 * logs each event that it is handed.
 */
package com.amazon.uxcontroller;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

public class UXControllerManager {
    public UXControllerManager(Context context, Handler handler) {
    }

    public void handleEvent(Object event) {
        Log.i("UXControllerManager", "event " + event);
    }
}
