/*
 * Holds two stateless static helpers. isOobeBoot lets BootReceiver skip service start while the
 * setup activity component is not disabled. recordMetricEvent records a counter event under the
 * AutoPairServiceMetrics program for an operation name, such as the LOST_RC_DIALOG constants
 * declared here.
 */
package com.amazon.autopairservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.amazon.android.metrics.KdmEvent;
import com.amazon.android.metrics.KdmRecorder;

public final class Utils {
  private static final String TAG = "AutoPairUtils";
  private static final String METRIC_PROGRAM = "AutoPairServiceMetrics";
  private static final String COUNTER_UNIT = "counter";
  // Metrics
  public static final String LOST_RC_DIALOG_SHOWN = "lost_rc_dialog_shown";
  public static final String LOST_RC_DIALOG_ACKNOWLEDGED = "lost_rc_dialog_acknowledged";
  public static final String LOST_RC_DIALOG_CONNECTED = "lost_rc_dialog_connected";
  public static final String LOST_RC_DIALOG_PAIRED = "lost_rc_dialog_paired";
  public static final String LOST_RC_DIALOG_RE_PAIRED = "lost_rc_dialog_re_paired";
  public static final String LOST_RC_DIALOG_NOTIFICATION = "lost_rc_dialog_notification";
  public static final String LOST_RC_DIALOG_TIMED_OUT = "lost_rc_dialog_timed_out";

  private static final String OOBE_PACKAGE = "com.amazon.tv.oobe";
  private static final String OOBE_ACTIVITY = "com.amazon.tv.oobe.OOBEActivity";

  /**
   * Any state other than COMPONENT_ENABLED_STATE_DISABLED, including the default state, counts as
   * setup. If the component does not exist, PackageManager throws IllegalArgumentException and the
   * result stays false, so boot start proceeds.
   */
  public static boolean isOobeBoot(Context context) {
    boolean isOobeBoot = false;
    try {
      ComponentName oobeComponent = new ComponentName(OOBE_PACKAGE, OOBE_ACTIVITY);
      int state = context.getPackageManager().getComponentEnabledSetting(oobeComponent);
      isOobeBoot = (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    } catch (IllegalArgumentException ex) {
      Log.e(TAG, "OOBE state couldn't be detected", ex);
    }
    return isOobeBoot;
  }

  /**
   * Each call creates and records a new event of value 1.0 in the counter unit, and the operation
   * string is passed through unchecked.
   */
  public static void recordMetricEvent(String operation) {
    KdmEvent event = KdmRecorder.createEvent(METRIC_PROGRAM, operation, 1.0, COUNTER_UNIT);
    event.record();
  }

}
