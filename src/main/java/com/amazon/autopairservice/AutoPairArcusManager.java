/*
 * Registers this service with the Arcus remote-configuration framework under one app id and tags
 * it with the device name and serial. It then requests a config sync and relays each synced
 * configuration to the service callback as a kill-switch flag and a dialog timeout. The
 * constructor does all setup in a fixed order: choose the id, register, add attributes, register
 * four broadcast receivers keyed by that id, then call syncId. Only the modified and unmodified
 * sync broadcasts read the configuration; the throttled and failed ones only log. cleanup undoes
 * the receiver registrations.
 */
package com.amazon.autopairservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.arcus.ArcusFwkManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class AutoPairArcusManager {

    /**
     * Each prefix plus the app id forms one broadcast action; with app id X, the modified-sync
     * action is amazon.arcus.sync.X and the throttled one is amazon.arcus.sync.throttled.X.
     */
    public static final String ARCUS_SYNC_PREFIX = "amazon.arcus.sync.";
    public static final String ARCUS_SYNC_PREFIX_UNMOD = "amazon.arcus.sync.unmod.";
    public static final String ARCUS_SYNC_PREFIX_THROTTLE = "amazon.arcus.sync.throttled.";
    public static final String ARCUS_SYNC_PREFIX_FAILURE = "amazon.arcus.sync.failure.";

  private static final String TAG = "AutoPairService";
  private static final boolean DEBUG = Build.IS_DEBUGGABLE;

  private static final String PRODUCT = "product";
  private static final String DSN = "dsn";

  private static final String KILL_SWITCH = "killSwitch";
  private static final String DIALOG_TIMEOUT = "dialogTimeout";

  private Context mContext = null;

  /**
   * Set once in initialize and used as the key for every framework call here and in all four
   * receiver actions, so it must not change after registration.
   */
  private String mArcusAppId;
  private ArcusFwkManager mArcusFwkManager = null;

  private BroadcastReceiver mSyncModReceiver;
  private BroadcastReceiver mSyncUnmodReceiver;
  private BroadcastReceiver mSyncThrottleReceiver;
  private BroadcastReceiver mSyncFailureReceiver;


  /**
   * Dereferenced without a null check in both sync receivers, so the caller has to pass a non-null
   * callback.
   */
  private AutoPairService.ArcusCallback mCallback = null;


  public AutoPairArcusManager(final Context context, AutoPairService.ArcusCallback callback) {
    mContext = context;
    mCallback = callback;
    initialize();
  }

  private void initialize() {

      String defaultAppId;
    // Devices reporting the tv_screen feature take one app id resource and all others the smp
    // resource; this is only the default for the property read below.
    if(mContext.getPackageManager()
            .hasSystemFeature("com.amazon.hardware.tv_screen")) {
        defaultAppId = mContext.getResources().getString(R.string.autopair_service_arcus_app_id);
    } else {
       defaultAppId = mContext.getResources().getString(R.string.autopair_service_arcus_app_id_for_smp);
    }

    // A non-empty persist.sys.lostremote.arcus value replaces the resource default; if the
    // property is unset or empty, the default is kept.
    mArcusAppId = SystemProperties.get("persist.sys.lostremote.arcus",defaultAppId);

        Log.d(TAG, "Arcus App Id: "+mArcusAppId);
    mArcusFwkManager = ArcusFwkManager.getInstance(mContext);
    // Registration comes before addAttribute and syncId, which both address the app by this same
    // id.
    mArcusFwkManager.register(mArcusAppId);

    mArcusFwkManager.addAttribute(mArcusAppId, PRODUCT, Build.DEVICE);
    mArcusFwkManager.addAttribute(mArcusAppId, DSN, Build.SERIAL);

    // Receivers are registered before syncId, so a listener is in place for the sync outcome
    // broadcast.
    registerArcusBroadcastReceivers();

    // sync the config parameters
    mArcusFwkManager.syncId(mArcusAppId);


  }

  /**
   * Creates one receiver per sync outcome and registers each for the action built from its prefix
   * and the app id.
   */
  private void registerArcusBroadcastReceivers() {

    // Register for the arcus modified sync broadcast
    mSyncModReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "received arcus modified sync request");
        // Reads the whole stored configuration from the framework rather than anything in the
        // intent, and both parsers below take this same string.
        String arcus_response = mArcusFwkManager.openConfiguration(mArcusAppId);
        Log.v(TAG, arcus_response);
       boolean killSwitchStatus = getKillSwitchState(arcus_response);
       int dialogTimeout = getDialogTimeout(arcus_response);
       // Kill switch and timeout reach the service together in one call.
       mCallback.updateKillSwitch(killSwitchStatus,dialogTimeout);

      }
    };
    // Register for the arcus un-modified sync broadcast
    mSyncUnmodReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "received arcus un-modified sync request");
        // Handled the same as a modified sync, so the callback also fires when the configuration
        // did not change.
        String arcus_response = mArcusFwkManager.openConfiguration(mArcusAppId);
        Log.v(TAG, arcus_response);
        boolean killSwitchStatus = getKillSwitchState(arcus_response);
        int dialogTimeout = getDialogTimeout(arcus_response);
        mCallback.updateKillSwitch(killSwitchStatus,dialogTimeout);

      }
    };
    // Register for the arcus throttled broadcast
    mSyncThrottleReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Throttled and failed syncs leave the service's current kill switch and timeout as they
        // were.
        Log.i(TAG, "received arcus throttled response");
      }
    };
    // Register for the arcus failed broadcast
    mSyncFailureReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "received arcus failed response");
      }
    };
    String arcusSyncConfig = ARCUS_SYNC_PREFIX + mArcusAppId;
    String arcusSyncConfigUnmod = ARCUS_SYNC_PREFIX_UNMOD + mArcusAppId;
    String arcusSyncConfigThrottled = ARCUS_SYNC_PREFIX_THROTTLE + mArcusAppId;
    String arcusSyncConfigFailure = ARCUS_SYNC_PREFIX_FAILURE + mArcusAppId;

    // receiver for syncModified response
    mContext.registerReceiver(mSyncModReceiver, new IntentFilter(arcusSyncConfig));
    // receiver for syncUnmodified response
    mContext.registerReceiver(mSyncUnmodReceiver, new IntentFilter(arcusSyncConfigUnmod));
    // receiver for syncThrottled response
    mContext.registerReceiver(mSyncThrottleReceiver, new IntentFilter(arcusSyncConfigThrottled));
    // receiver for syncFailure response
    mContext.registerReceiver(mSyncFailureReceiver, new IntentFilter(arcusSyncConfigFailure));
  }

  /**
   * Falls back to AUTOPAIR_DISCOVERY_TIMER when the response is empty, is not valid JSON, or lacks
   * a numeric dialogTimeout; for example {"dialogTimeout":60000} yields 60000 and {} yields the
   * default.
   */
  private int getDialogTimeout(String response){
   int dialogTimeout = AutoPairService.AUTOPAIR_DISCOVERY_TIMER;//default 5min
    if(!TextUtils.isEmpty(response)) {
      try {
        JSONObject json = new JSONObject(response);
        dialogTimeout = json.optInt(DIALOG_TIMEOUT,AutoPairService.AUTOPAIR_DISCOVERY_TIMER);
          Log.i(TAG, "dialogTimeout value: " + dialogTimeout);
      } catch (JSONException e) {
        Log.e(TAG, "invalid json encountered: " + response);
      }
    }
    return dialogTimeout;
  }

  /**
   * An empty or malformed response gives false, but valid JSON without a killSwitch key gives
   * true; so {} turns the kill switch on, {"killSwitch":false} turns it off, and an empty string
   * leaves it off.
   */
  private boolean getKillSwitchState(String response){
      boolean killSwitch = false;
      if(!TextUtils.isEmpty(response)){
          try {
              JSONObject json = new JSONObject(response);
              killSwitch =  json.optBoolean(KILL_SWITCH,true);
              Log.i(TAG, "killswitch value: "+killSwitch);
          }catch(JSONException e1) {
              Log.e(TAG, "invalid json encountered: " +response);
          }
      }

      return killSwitch;
  }

  /**
   * Call once per instance, because Context.unregisterReceiver throws IllegalArgumentException for
   * a receiver that is no longer registered.
   */
  public void cleanup() {
    if (mArcusFwkManager != null) {
      mContext.unregisterReceiver(mSyncModReceiver);
      mContext.unregisterReceiver(mSyncUnmodReceiver);
      mContext.unregisterReceiver(mSyncThrottleReceiver);
      mContext.unregisterReceiver(mSyncFailureReceiver);
    }
  }


}
