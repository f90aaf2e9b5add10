/*
 * Starts AutoPairService when boot completes and passes the boot action on as the service intent's
 * action. Startup is skipped while Utils.isOobeBoot reports that the setup component is still
 * enabled.
 */
package com.amazon.autopairservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Receives BOOT events and starts the {@link AutoPairService} if device isn't undergoing setup. */
public final class BootReceiver extends BroadcastReceiver {
  private static final String TAG = "AutoPairBoot";

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Any other action delivered here is ignored.
    if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
      if (!Utils.isOobeBoot(context)) {
        Log.d(TAG, "Starting AutoPairService not a OOBE boot");
        Intent serviceIntent = new Intent(context, AutoPairService.class);
        serviceIntent.setAction(action);
        context.startService(serviceIntent);
      } else {
        Log.d(TAG, "Ignore bootup when oobe is still active");
      }
    }
  }
}
