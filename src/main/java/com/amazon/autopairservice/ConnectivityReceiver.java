package com.amazon.autopairservice;

import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

/**
 * Receives Bluetooth disconnected broadcast and starts {@link AutoPairService} if screen is still
 * on after a delay following the disconnection.
 */
public final class ConnectivityReceiver extends BroadcastReceiver {

  private static final String TAG = "AutoPairConnectivity";
  private static final boolean DEBUG = Build.IS_DEBUGGABLE;

  private static final int CONNECTED = 1;
  private static final int DISCONNECTED = 0;
  /**
   * Delay in milliseconds (30000 = 30 s) between a disconnect and the screen check.
   */
  public static final int AUTOPAIR_DELAY_TIMEOUT = 30000;

  @Override
  public void onReceive(final Context context, Intent intent) {
    Handler handler = new Handler();
    String action = intent.getAction();
    if (DEBUG) Log.d(TAG, "Action received : " + action);


      if (BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

        // Without EXTRA_STATE the state defaults to CONNECTED, so such an intent never schedules a
        // start. DISCONNECTED (0) matches BluetoothProfile.STATE_DISCONNECTED.
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, CONNECTED);

          final PowerManager powerManager =
                  (PowerManager) context.getSystemService(Context.POWER_SERVICE);

          // Start the service if screen is still on AUTOPAIR_DELAY_TIMEOUT ms after the UI input
          // device (remote) disconnection.
          if (state == DISCONNECTED) {
            final Intent serviceIntent = new Intent(context, AutoPairService.class);
            serviceIntent.setAction(action);
            // The check runs 30 s later, so a screen that turned off meanwhile suppresses the
            // start. Every disconnect posts its own runnable, and keeps its broadcast open until
            // the check has run, so that the process is not killed meanwhile.
            final PendingResult pendingResult = goAsync();
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if(powerManager.isInteractive()){
                  context.startService(serviceIntent);
                }
                pendingResult.finish();
              }
            }, AUTOPAIR_DELAY_TIMEOUT);

          } else{
            if (DEBUG)
              Log.d(TAG, "Not a remote disconnection event, Current Event : "
                      + state);
          }

      }

  }


}
