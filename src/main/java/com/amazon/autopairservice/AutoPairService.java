package com.amazon.autopairservice;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.amazon.android.service.hdmi.AmazonHdmiServiceManager;
import com.amazon.android.util.ProductNameFormat;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;
import com.amazon.connectivitymanager.RemoteServiceStatusCallback;
import com.amazon.uxcontroller.UXControllerManager;
import com.amazon.uxcontroller.eventmodels.ConnectivityEvent;
import com.amazon.uxcontroller.eventmodels.LostRemoteEvent;
import com.android.server.power.AmazonPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AutoPairService extends Service {

    /**
     * Receives kill-switch and dialog-timer values from AutoPairArcusManager; the implementation
     * in onCreate stores both in preferences, so messages already queued see the new values when
     * they run, and closes any open dialog when the kill switch turns on.
     */
    public interface ArcusCallback {
        void updateKillSwitch(boolean killSwitch, int remoteDialogTimer);
    }

    public static final String PERMISSION_DISCOVERY = "com.amazon.device.permission.DEVICE_DISCOVERY";
    public static final String ACTION_DEVICE_ONLINE = "com.amazon.device.controllermanager.DEVICE_ONLINE";
    private static final String APP_REMOTE_CONNECTED = "AppRemoteConnceted";

    private static final String TAG = AutoPairService.class.getName();
    /**
     * Both flags are static and read once at class load, so changing the log level later has no
     * effect until the process restarts.
     */
    private static final boolean mIsUserBuild = Build.TYPE.equalsIgnoreCase("user");
    private static final boolean mIsDebugLog =
        Log.isLoggable("ConnectivityController", Log.DEBUG);
    /**
     * One minute, in milliseconds, used as the delay before every delayed auto-pair start and
     * before rescanning after a remote's connection state changes.
     */
    private static final int START_WAIT_TIME = 60000;
    /**
     * Message codes for mHandler; screen-off cancels DELAYED_AUTO_PAIR, the three
     * DELAYED_*_FTVE/SMP starts and AUTO_PAIR_SMP, while the remote-service loss also cancels
     * AUTO_PAIR_REMOTE_DISCONNECTION.
     */
    private static final int DELAYED_AUTO_PAIR = 1001;
    private static final int TIMEOUT_AUTO_PAIR = 1002;
    private static final int TIMEOUT_PAIR_CONNECT = 1003;
    private static final int TIMEOUT_DIALOG = 1004;
    private static final int DELAYED_AUTO_PAIR_FTVE_BOOT = 1005;
    private static final int DELAYED_AUTO_PAIR_FTVE_STR = 1006;
    private static final int AUTO_PAIR_WITH_REMOTE_MITIGATION = 1007;
    private static final int AUTO_PAIR_SMP = 1008;
    private static final int DELAYED_AUTO_PAIR_SMP_SCREEN_ON = 1009;
    private static final int AUTO_PAIR_REMOTE_DISCONNECTION = 1010;

    /**
     * Preference keys, read with differing defaults: the kill switch and screen-on state default
     * to true, the dialog and app-remote flags to false, and the dialog timer to
     * AUTOPAIR_DISCOVERY_TIMER.
     */
    private static final String SHOW_AUTOPAIR_LOST_REMOTE_DIALOG = "showAutoPairLostRemoteDialog";
    private static final String LOST_REMOTE_DIALOG_KILLSWITCH_STATUS = "autoPairKillSwitch";
    private static final String SCREEN_ON_STATE = "currentScreenOnStatus";
    private static final String OOBE_START = "com.amazon.autopairservice.action.START_OOBE";
    private static final String AUTO_PAIR_COMPLETE_ACTION =
        "com.amazon.device.action.AUTO_PAIR_COMPLETE_ACTION";
    private static final String AUTO_PAIR_COMPLETE_PERMISSION =
        "com.amazon.device.permission.AUTO_PAIR_COMPLETE";
    private static final String LOST_REMOTE_DIALOG_TIMER = "autoPairLostRemoteDialogTimer";
    private static final String LOG_PROP_TAG = "ConnectivityController";
    private Handler mHandler;
    private ConnectivityManager mConnectivityManager;
    private UXControllerManager mUXControllerManager;
    /**
     * Set in onDestroy; callbacks that arrive later from the connectivity manager check it and
     * drop their work.
     */
    private AtomicBoolean mIsDestroyed;
    /**
     * True while a lost-remote round is running; it gates both the dialog and the connected event
     * sent to the UX controller.
     */
    private AtomicBoolean mAutoPairLostRemoteStarted;
    /**
     * Set from the result of pairDevice; while true, onDeviceAdded ignores further devices, and
     * checkAndStartDiscovery clears it before each new search.
     */
    private AtomicBoolean mPairingStarted;
    /**
     * Assigned only when the remote service reports connected; onDestroy uses it to decide whether
     * to unregister the event callback and clean up the manager.
     */
    private boolean mRemoteServiceConnected;
    /**
     * While true, a connected remote neither stops discovery nor ends the service, and onDestroy
     * sends the device-online broadcast.
     */
    private boolean mOOBEStarted;
    private AlertDialog mLostRemoteAlertDialog = null;
    private AutoPairArcusManager mArcusManager = null;
    private AmazonHdmiServiceManager mAmazonHdmiServiceManager;
    /**
     * Address of the device most recently asked to connect after pairing; onConnectStateChanged
     * compares a newly connected address against it to pick a metric.
     */
    private String mPairingMACAddress = null;
    private boolean mIsPowerCycled = false;
    private boolean mIsFTVe = false;
    private boolean mIsSmp = false;
    private boolean mIsBootComplete = false;
    private boolean mIsSTRWakeup = false;
    private boolean mIsScreenOn = false;
    private SharedPreferences mPref = null;
    /**
     * Snapshot of category-10 paired remotes taken when a lost-remote round starts, so a later
     * connection can be told apart as a re-pair of a remote known before the round.
     */
    private List<RemoteDevice> mPairedDevices = null;

    /**
     * Length of a discovery round and also the dialog timer used when no value has been stored.
     */
    static final int AUTOPAIR_DISCOVERY_TIMER = 300000; // 5 minutes
    /**
     * Shared by the pairing and connecting steps; when it expires, discovery starts again.
     */
    final private static int PAIRING_TIMEOUT = 30000; // 30 seconds
    private boolean mDiscoveryStarted;

    /**
     * Categories accepted as a usable connected remote; isConnectedRemoteAvailable queries the
     * same three values, while pairing and the paired snapshot use category 10 alone.
     */
    final List<Integer> AUTO_PAIR_LIST = Collections.unmodifiableList(
        Arrays.asList(10, 7, 3));

    /**
     * Guarded by the instance lock, the same one the synchronized preference helpers and
     * handleIntent use, so the flag written by startDiscovery is the one onDestroy reads.
     */
    private synchronized boolean hasDiscoveryStarted() {
        return mDiscoveryStarted;
    }

    private synchronized void setDiscoveryStarted(boolean started) {
        mDiscoveryStarted = started;
    }

    /**
     * Returns true if debug logging should be allowed. False otherwise.
     */
    public static boolean allowDebugging() {
        // True only when the ConnectivityController tag is loggable at DEBUG and the build type is
        // not user.
        return mIsDebugLog && !mIsUserBuild;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers reach the service through start intents delivered to
        // onStartCommand.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {

        super.onCreate();
        // Remember whether the service was started for OOBE, so that the
        // device-online broadcast is sent when the service is destroyed.
        if (Utils.isOobeBoot(this)) {
            mOOBEStarted = true;
        }

        Log.i(TAG, "onCreate");
        mIsDestroyed = new AtomicBoolean(false);
        // The callback may fire at any time after this; it persists values rather than acting on
        // pending messages, except that an enabled kill switch closes the dialog at once.
        mArcusManager = new AutoPairArcusManager(this, new ArcusCallback() {
            @Override
            public void updateKillSwitch(boolean enabled, int remoteDialogTimer) {
                setKillSwitchEnabled(enabled);
                updateTimer(remoteDialogTimer);
                if (enabled) {
                    closeDialog();
                }

            }
        });
        // mIsSmp is the exact opposite of mIsFTVe, so every device takes exactly one of the two
        // branches below.
        mIsFTVe = getPackageManager().hasSystemFeature("com.amazon.hardware.tv_screen");
        mIsSmp = !mIsFTVe;
        mPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Passing mCallback here is what later drives onRemoteServiceConnected, where the start
        // decision is made.
        mConnectivityManager = new ConnectivityManager(this, mCallback);
        mUXControllerManager = new UXControllerManager(this, null);
        mAutoPairLostRemoteStarted = new AtomicBoolean(false);
        mPairingStarted = new AtomicBoolean(false);
        // The power-on source is read once per instance; later intents only consult this cached
        // value.
        mIsPowerCycled = isPowerCycled();
        mAmazonHdmiServiceManager = (AmazonHdmiServiceManager)getApplicationContext().
            getSystemService("AmazonHdmiService");

        // Bound to the main looper, so every message here and every runnable posted by the event
        // callbacks runs on the main thread, one at a time.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message message) {
                // Starts a silent round: discovery and the discovery timeout, but no dialog, no
                // dialog timeout and no paired snapshot; it is reached only from
                // DELAYED_AUTO_PAIR_FTVE_BOOT when the kill switch is on.
                if (message.what == DELAYED_AUTO_PAIR) {
                    mAutoPairLostRemoteStarted.set(true);
                    checkAndStartDiscovery();
                    mHandler.sendEmptyMessageDelayed(TIMEOUT_AUTO_PAIR, AUTOPAIR_DISCOVERY_TIMER);
                } else if (message.what == DELAYED_AUTO_PAIR_FTVE_BOOT) {
                    if (isKillSwitchEnabled()) {
                         mHandler.sendEmptyMessage(DELAYED_AUTO_PAIR);
                    } else {
                        mHandler.sendEmptyMessage(AUTO_PAIR_WITH_REMOTE_MITIGATION);
                    }
                } else if (message.what == DELAYED_AUTO_PAIR_FTVE_STR) {
                    if (isKillSwitchEnabled()) {
                        stopSelf();
                    } else {
                        mHandler.sendEmptyMessage(AUTO_PAIR_WITH_REMOTE_MITIGATION);
                    }
                } else if (message.what == DELAYED_AUTO_PAIR_SMP_SCREEN_ON) {
                    if (isKillSwitchEnabled() || isConnectedRemoteAvailable()) {
                        stopSelf();
                    } else {
                        mHandler.sendEmptyMessage(AUTO_PAIR_WITH_REMOTE_MITIGATION);
                    }
                } else if (message.what == AUTO_PAIR_WITH_REMOTE_MITIGATION) {
                    mAutoPairLostRemoteStarted.set(true);
                    handleStartDiscoveryNotification();
                    checkAndStartDiscovery();
                    mPairedDevices = getPairedDevices();
                    mHandler.sendEmptyMessageDelayed(TIMEOUT_AUTO_PAIR, AUTOPAIR_DISCOVERY_TIMER);
                    mHandler.sendEmptyMessageDelayed(TIMEOUT_DIALOG, getTimerValue());

                } else if (message.what == TIMEOUT_AUTO_PAIR) {
                    handleStopDiscoveryNotification();
                    stopSelf();
                } else if (message.what == TIMEOUT_PAIR_CONNECT) {
                    Log.d(TAG, "Handling TIMEOUT_PAIR_CONNECT timeout");
                    checkAndStartDiscovery();
                } else if (message.what == TIMEOUT_DIALOG) {
                    Log.d(TAG, "Handling dialog timeout");
                    handleDialogTimeout();
                } else if (message.what == AUTO_PAIR_SMP) {
                    Log.d(TAG, "Handling auto pairing for SMP");
                    if (isKillSwitchEnabled()) {
                        stopSelf();
                    } else {
                        mHandler.sendEmptyMessage(AUTO_PAIR_WITH_REMOTE_MITIGATION);
                    }
                } else if (message.what == AUTO_PAIR_REMOTE_DISCONNECTION) {
                    Log.d(TAG, "Handling auto pairing for remote disconnection");
                    if (isKillSwitchEnabled()) {
                        stopSelf();
                    } else {
                        mAutoPairLostRemoteStarted.set(true);
                        handleStartDiscoveryNotification();
                        checkAndStartDiscovery();
                        mPairedDevices = getPairedDevices();
                        mHandler.sendEmptyMessageDelayed(TIMEOUT_AUTO_PAIR, AUTOPAIR_DISCOVERY_TIMER);
                        mHandler.sendEmptyMessageDelayed(TIMEOUT_DIALOG, getTimerValue());
                    }
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        // Marked first so that callbacks posted from binder threads after this point return
        // without acting.
        mIsDestroyed.set(true);
        closeDialog();

        if (mOOBEStarted) {
            Intent autoPairCompleteIntent = new Intent(ACTION_DEVICE_ONLINE);
            autoPairCompleteIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendBroadcast(autoPairCompleteIntent, PERMISSION_DISCOVERY);
        }
        if (mHandler != null) {
            // Removes every pending message and runnable, including timeouts, so nothing from this
            // instance runs after destruction.
            mHandler.removeCallbacksAndMessages(null);
        }
        mOOBEStarted = false;
        // Discovery is stopped only if the last startDiscovery call reported success, and the
        // manager is only torn down when its service had connected.
        if (mRemoteServiceConnected) {
            mConnectivityManager.unregisterConnectivityEventCallback(mConnectivityCallback);
            if (hasDiscoveryStarted()) {
                mConnectivityManager.stopDiscovery();
            }
            mConnectivityManager.cleanup();
        }

        mArcusManager.cleanup();
        mIsSTRWakeup = false;
        mIsScreenOn = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, which handleIntent ignores; the restarted
        // instance then waits for the remote service callback as usual.
        handleIntent(intent);
        // We want this service to continue running until it is explicitly
        // stopped
        return START_STICKY;
    }

    /**
     * Records boot, OOBE and screen state from start intents; most actions only set fields or
     * preferences that onRemoteServiceConnected reads later.
     */
    private synchronized void handleIntent(Intent intent) {
        String action;
        if (intent != null) {
            action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                Log.e(TAG, "empty action");
            } else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // Boot sets the screen-on preference to true and clears the app-remote flag, so
                // the first SMP check after boot is not blocked by an acknowledgement from before.
                mIsBootComplete = true;
                //Set the current screen on as true state in boot and
                //it will update the user screen on, user screen off states each time.
                setCurrentScreenOnState(true);
                setConnectedAppRemote(false);
                // The lost-remote dialog is re-armed only when the power-on source was power;
                // otherwise the stored flag is left unchanged.
                if (mIsPowerCycled) {
                    setShowAutoPairLostRemoteDialog(true);
                }
            } else if (OOBE_START.equals(action)) {
                mOOBEStarted = true;
                // Starts now only if the remote service is already connected; otherwise the OOBE
                // branch of onRemoteServiceConnected starts discovery when it connects.
                handleDiscovery();
            } else if ("amazon.intent.action.USER_SCREEN_ON".equals(action)) {
                // The intent is expected to carry a boolean isStrWakeUp extra; both fields feed
                // the suspend-to-RAM and SMP screen-on checks.
                mIsSTRWakeup = (boolean) intent.getExtra("isStrWakeUp");
                mIsScreenOn = true;
                setCurrentScreenOnState(true);
            } else if ("amazon.intent.action.USER_SCREEN_OFF".equals(action)) {
                // Cancels the pending start messages before stopping, then onDestroy clears
                // anything left.
                setCurrentScreenOnState(false);
                if (mHandler != null) {
                    mHandler.removeMessages(DELAYED_AUTO_PAIR);
                    mHandler.removeMessages(DELAYED_AUTO_PAIR_FTVE_BOOT);
                    mHandler.removeMessages(DELAYED_AUTO_PAIR_FTVE_STR);
                    mHandler.removeMessages(DELAYED_AUTO_PAIR_SMP_SCREEN_ON);
                    mHandler.removeMessages(AUTO_PAIR_SMP);
                }
                closeDialog();
                stopSelf();
            } else if ("android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED".equals(action)
                || "android.net.wifi.p2p.CONNECTION_STATE_CHANGE".equals(action)) {
                if (mIsPowerCycled) {
                    setShowAutoPairLostRemoteDialog(true);
                }
            }
        }
    }

    /**
     * All preference helpers share the instance lock; apply writes to disk in the background, but
     * the new value is readable from mPref at once.
     */
    private synchronized void setShowAutoPairLostRemoteDialog(boolean value) {
        mPref.edit().putBoolean(SHOW_AUTOPAIR_LOST_REMOTE_DIALOG, value).apply();
    }

    private synchronized void  setCurrentScreenOnState(boolean value) {
        mPref.edit().putBoolean(SCREEN_ON_STATE, value).apply();
    }

    private synchronized void setConnectedAppRemote(boolean value) {
        mPref.edit().putBoolean(APP_REMOTE_CONNECTED, value).apply();
    }

    private synchronized boolean getConnectedAppRemote() {
         return mPref.getBoolean(APP_REMOTE_CONNECTED, false);
    }

    private synchronized boolean getCurrentScreenOnState() {
        return mPref.getBoolean(SCREEN_ON_STATE, true);
    }

    private synchronized boolean shouldShowAutoPairLostRemoteDialog() {
        return mPref.getBoolean(SHOW_AUTOPAIR_LOST_REMOTE_DIALOG, false);
    }

    private synchronized boolean isKillSwitchEnabled() {
        // Defaults to enabled, so until AutoPairArcusManager stores a value every kill-switch
        // check takes its enabled path.
        return mPref.getBoolean(LOST_REMOTE_DIALOG_KILLSWITCH_STATUS, true);
    }

    private synchronized void setKillSwitchEnabled(boolean value) {
        mPref.edit().putBoolean(LOST_REMOTE_DIALOG_KILLSWITCH_STATUS, value).apply();
    }

    private synchronized void updateTimer(int time) {
        mPref.edit().putInt(LOST_REMOTE_DIALOG_TIMER, time).apply();
    }

    private synchronized int getTimerValue() {
        // Milliseconds; falls back to five minutes when AutoPairArcusManager has not stored a
        // timer.
        return mPref.getInt(LOST_REMOTE_DIALOG_TIMER, AUTOPAIR_DISCOVERY_TIMER);
    }

    /**
     * Required by both the suspend-to-RAM and SMP screen-on checks; any wake-up reason other than
     * the exact power string fails them.
     */
    private boolean isValidDeviceWakeUpReason() {
        AmazonPowerManager pm = (AmazonPowerManager) getApplicationContext()
                .getSystemService("amazonpowermanagerservice");
        String reason = pm.getLastDeviceWakeUpReason();
        Log.i(TAG, "wakeup reason: "+reason);
        return "android.policy:POWER".equals(reason);
    }

    private boolean isPowerCycled() {
        // A missing property reads as an empty string, which counts as not power-cycled.
        String powerSource = SystemProperties.get("sys.poweron.src", "");
        return "power".equals(powerSource);
    }

    /**
     * Does nothing until the remote service is connected; the connection callback covers that case
     * itself.
     */
    private void handleDiscovery() {
        if (mRemoteServiceConnected) {
            checkAndStartDiscovery();
        }
    }

    /**
     * Searches with type 0, or type 1 on devices with the screen-mirroring feature, filtered to
     * category 10; the returned flag is stored so onDestroy stops only a discovery that started.
     */
    private void startDiscovery() {
        Log.i(TAG, "startDiscovery..mRemoteServiceConnected" + mRemoteServiceConnected);

        // If destroyed, do not bother
        if (!mIsDestroyed.get() && (mConnectivityManager != null)) {
            Log.i(TAG, "StartDiscovery called");

            int type = 0;
            int filterType = 10;

            if (getApplicationContext().getPackageManager()
                    .hasSystemFeature("amazon.software.screen_mirroring")) {
                type = 1;
            }

            boolean discoveryStarted = mConnectivityManager.startDiscovery(type,
                new int[]{filterType});
            setDiscoveryStarted(discoveryStarted);
        }
    }

    /**
     * Queries connected devices of categories 10, 7 and 3 with type 0, then needs at least one
     * entry that isDeviceConnected accepts; a null manager, null list or empty list gives false.
     */
    private boolean isConnectedRemoteAvailable() {
        boolean status = false;
        if (mConnectivityManager != null) {

            List<RemoteDevice> connectedDevices =
                mConnectivityManager.getConnectedDeviceList(
                    0, new int[] { 10, 7, 3 });

            if ((connectedDevices != null) && (connectedDevices.size() > 0) &&
                isDeviceConnected(connectedDevices)) {
                Log.i(TAG, connectedDevices.size() + " remote(s) connected");
                status = true;
            } else {
                Log.i(TAG, "No remote connected");
            }
        }

        return status;
    }

    /**
     * Clears mPairingStarted first so onDeviceAdded accepts new devices. Then: if destroyed, stop;
     * outside OOBE, a connected remote ends the round and the service; otherwise discovery starts.
     * During OOBE discovery starts even when a remote is connected.
     */
    private void checkAndStartDiscovery() {
        Log.d(TAG, "checkAndStartDiscovery");
        mPairingStarted.set(false);
        if (mIsDestroyed.get()) {
            Log.e(TAG, "This is an invalid checkAndDiscoveryCall");
            stopSelf();
        } else if (!mOOBEStarted && isConnectedRemoteAvailable()) {
            Log.i(TAG, "checkAndStartDiscovery..No need to discover anymore. Stopping service");
            handleStopDiscoveryNotification();
            stopSelf();
        } else {
            Log.d(TAG, "checkAndStartDiscovery..StartDiscovery after checking connected list");
            startDiscovery();
        }
    }

    /**
     * Returns true on the first device whose category is in AUTO_PAIR_LIST and whose connection
     * state is 2; a null list or no match gives false.
     */
    private boolean isDeviceConnected(List<RemoteDevice> connectedDevices) {
        boolean isDeviceConnected = false;
        if (connectedDevices != null) {
            for (RemoteDevice device : connectedDevices) {
                Log.d(TAG, "isDeviceConnected..device info:" + device);
                if (ConnectivityManager.matchCategory(
                    device.getCategory(), AUTO_PAIR_LIST)) {
                    if (device.getConnectionState() == 2) {
                        isDeviceConnected = true;
                        break;
                    }
                }
            }
        }

        return isDeviceConnected;
    }

    /**
     * Event 15 is sent only during a lost-remote round; a silent connection outside a round sends
     * nothing.
     */
    private void handleConnectedNotification(RemoteDevice connectedDevice) {

        if (mAutoPairLostRemoteStarted.get()) {
            mUXControllerManager.handleEvent(
                new ConnectivityEvent(
                    15,
                    connectedDevice.getName(),
                    connectedDevice.getCategory()));
        }
    }

    /**
     * mIsBootComplete is set only by the boot intent to this instance, so this holds only when
     * that intent arrived before the remote service connected.
     */
    private boolean isValidFTVeBoot() {
        return mIsFTVe && mIsBootComplete && mIsPowerCycled;
    }

    /**
     * The wake-up reason and dialog flag are fetched only on FTVe devices with the kill switch
     * off; all four of screen-on, suspend-to-RAM wake, power wake-up reason and dialog flag must
     * hold.
     */
    private boolean isRemoteMitigationSupportedOnSTR() {
        boolean result = false;
        if (mIsFTVe && !isKillSwitchEnabled()) {
            boolean isValidDeviceWakeUpReason = isValidDeviceWakeUpReason();
            boolean allowRemoteDialog = shouldShowAutoPairLostRemoteDialog();

            Log.i(TAG, "Started AutoPair service" +
                " mIsFTVe : " + mIsFTVe +
                " mIsScreenOn : " + mIsScreenOn +
                " mIsSTRWakeup : " + mIsSTRWakeup +
                " allowRemoteDialog : " + allowRemoteDialog +
                " isValidDeviceWakeUpReason : " + isValidDeviceWakeUpReason +
                " is BootComplete? : " + mIsBootComplete +
                " mIsPowerCycled? : " + mIsPowerCycled);
            if (mIsScreenOn && mIsSTRWakeup && isValidDeviceWakeUpReason && allowRemoteDialog) {
                result = true;
            }
        }
        return result;
    } 

    /**
     * Short-circuit order means the power manager is queried only after the device type, kill
     * switch, screen-on and wake type checks pass.
     */
    private boolean isRemoteMitigationSupportedOnScreenOnForSmp() {
        boolean result = false;
        if (mIsSmp && !isKillSwitchEnabled() && mIsScreenOn && mIsSTRWakeup &&
            isValidDeviceWakeUpReason() && shouldShowAutoPairLostRemoteDialog()) {
            result = true;
        }
        return result;
    }

    private void handleStartDiscoveryNotification() {
        if (mAutoPairLostRemoteStarted.get()) {
            showLostRemoteDialog();
        }
    }

    /**
     * Clearing the flag before closing the dialog ends the round, so later connected events are no
     * longer forwarded.
     */
    private void handleStopDiscoveryNotification() {
        mAutoPairLostRemoteStarted.set(false);
        handleDialogTimeout();
    }

    /**
     * Built on the application context and shown as a system alert window, since a service has no
     * activity. The OK button and cancelling the dialog both acknowledge it.
     */
    private void showLostRemoteDialog() {
        Context context = getApplicationContext();
        mLostRemoteAlertDialog = new AlertDialog.Builder(context)
            .setPositiveButton(context.getString(R.string.ok),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finishDialogWithNotification();
            }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finishDialogWithNotification();
            }
        }).create();
        View dialoglayout = mLostRemoteAlertDialog
            .getLayoutInflater().inflate(R.layout.lost_remote_layout, null);
        // The second text line is formatted with the full product name and set on the inflated
        // view before it becomes the dialog's content.
        String line2Text = ProductNameFormat.format(getResources(),
            R.string.welcome_troubleshoot_line2, ProductNameFormat.Type.FULL);
        TextView alertTextView =
            (TextView) dialoglayout.findViewById(R.id.welcome_troubleshoot_line2);
        alertTextView.setText(line2Text);
        mLostRemoteAlertDialog.setView(dialoglayout);
        mLostRemoteAlertDialog.getWindow().setType(WindowManager
            .LayoutParams.TYPE_SYSTEM_ALERT);
        mLostRemoteAlertDialog.show();
        Utils.recordMetricEvent(Utils.LOST_RC_DIALOG_SHOWN);
        // Background and focus are applied after show, so the dialog opens with the positive
        // button focused.
        mLostRemoteAlertDialog.getWindow().setBackgroundDrawableResource(R.drawable.bg_ftv);
        mLostRemoteAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
    }

    private boolean isDialogActive() {
        return (mLostRemoteAlertDialog != null) && (mLostRemoteAlertDialog.isShowing());
    }
    /**
     * Acknowledging clears the dialog flag, so it will not show again until a boot or
     * connection-change intent re-arms it, and sets the app-remote flag, which blocks SMP
     * auto-pair until the next boot clears it.
     */
    private void finishDialogWithNotification() {
        Log.i(TAG, "Finish showing Alert Dialog");
        setShowAutoPairLostRemoteDialog(false);
        setConnectedAppRemote(true);
        Utils.recordMetricEvent(Utils.LOST_RC_DIALOG_ACKNOWLEDGED);
        showLostRemoteCancelledNotification();
        closeDialog();
        stopSelf();
    }

    /**
     * The timed-out metric is recorded only when a dialog was actually showing.
     */
    private void handleDialogTimeout() {
        if (isDialogActive()) {
            Utils.recordMetricEvent(Utils.LOST_RC_DIALOG_TIMED_OUT);
            closeDialog();
        }
    }

    /**
     * The reference is cleared only when the dialog was showing; a created but hidden dialog keeps
     * its reference.
     */
    private synchronized void closeDialog() {
        Log.d(TAG, "Inside Close dialog");
        if (isDialogActive()) {
            mLostRemoteAlertDialog.dismiss();
            mLostRemoteAlertDialog = null;
        }
    }

    private void showLostRemoteCancelledNotification() {
        Utils.recordMetricEvent(Utils.LOST_RC_DIALOG_NOTIFICATION);
        // Event 19 tells the UX controller that the lost-remote dialog was dismissed by the user.
        mUXControllerManager.handleEvent(new LostRemoteEvent(19));
    }

    /**
     * On connect, registers for events and makes the start decision in order: OOBE starts
     * discovery; a connected remote stops the service; SMP devices check screen, media and
     * app-remote state; FTVe devices check a power-on boot, then a suspend-to-RAM wake. Anything
     * else stops. For example, a power-cycled FTVe with boot complete and kill switch off
     * schedules FTVE_BOOT, which one minute later runs the dialog round.
     */
    private RemoteServiceStatusCallback mCallback = new RemoteServiceStatusCallback() {
        @Override
        public void onRemoteServiceConnected(boolean connected) {
            if (connected) {
                mRemoteServiceConnected = connected;
                Log.i(TAG, "Registering connectivity callback..[" + mConnectivityCallback + "]");
                mConnectivityManager.registerConnectivityEventCallback(mConnectivityCallback);
                if (mOOBEStarted) {
                    checkAndStartDiscovery();
                } else {
                    if (isConnectedRemoteAvailable()) {
                        stopSelf();
                    } else {
                        if(allowDebugging()) Log.d(TAG, "Checking for the valid device : " +
                        "isFtve? " + mIsFTVe + " mIsBootComplete " + mIsBootComplete +
                        ", screen Mode :" + getCurrentScreenOnState() + " Is media playing : " +
                        mAmazonHdmiServiceManager.isMediaPlaying());

                   //Trigger auto pairing for SMPs
                        if (mIsSmp) {
                            // Auto-pair on SMP needs the stored screen state to be on, no media
                            // playing over HDMI and no earlier dialog acknowledgement since boot;
                            // failing any of these ends the service.
                            if (getCurrentScreenOnState() &&
                                !mAmazonHdmiServiceManager.isMediaPlaying() &&
                                !(getConnectedAppRemote())) {
                                if(allowDebugging()) {
                                    Log.d(TAG, "Sending message to start the descovery for remote Device");
                                }
                                mHandler.sendEmptyMessageDelayed(AUTO_PAIR_SMP, START_WAIT_TIME);
                            } else {
                                stopSelf();
                            }

                        } else if (isValidFTVeBoot()) {
                            //Trigger auto pairing for FTVe during
                            //Power ON boot case
                            mHandler.sendEmptyMessageDelayed(DELAYED_AUTO_PAIR_FTVE_BOOT,
                                START_WAIT_TIME);
                        } else if (isRemoteMitigationSupportedOnSTR()) {
                            mHandler.sendEmptyMessageDelayed(DELAYED_AUTO_PAIR_FTVE_STR,
                                START_WAIT_TIME);
                        } else if (isRemoteMitigationSupportedOnScreenOnForSmp()) {
                            mHandler.sendEmptyMessageDelayed(DELAYED_AUTO_PAIR_SMP_SCREEN_ON,
                                START_WAIT_TIME);
                        } else {
                            stopSelf();
                        }
                    }
                }
            } else {
                Log.i(TAG, " Remote service disconnected");
                // Losing the remote service cancels only the delayed starts, a new round after a
                // dropped remote included; timeouts and other scheduled messages stay.
                if (mHandler != null) {
                    mHandler.removeMessages(DELAYED_AUTO_PAIR);
                    mHandler.removeMessages(DELAYED_AUTO_PAIR_FTVE_BOOT);
                    mHandler.removeMessages(DELAYED_AUTO_PAIR_FTVE_STR);
                    mHandler.removeMessages(DELAYED_AUTO_PAIR_SMP_SCREEN_ON);
                    mHandler.removeMessages(AUTO_PAIR_SMP);
                    mHandler.removeMessages(AUTO_PAIR_REMOTE_DISCONNECTION);
                }
            }
        }
    };

    /**
     * Callback for pairing/connect events.
     */
    private IConnectivityEventCallback mConnectivityCallback =
            new IConnectivityEventCallback.Stub() {
        // Runs on a binder thread, so the work is posted to mHandler. A device is paired only when
        // no pairing is in progress, the service is live, the device is non-null, its connection
        // state is not 2 and its category matches 10.
        @Override
        public synchronized void onDeviceAdded(final RemoteDevice remoteDevice) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (allowDebugging()) {
                        Log.d(TAG, "onDeviceAdded received..device:" + remoteDevice);
                    }

                    if (mPairingStarted.get()) {
                        Log.e(TAG, "Ignoring discovered device as pairing has started");
                        return;
                    }

                    if ((mConnectivityManager == null) || mIsDestroyed.get()) {
                        Log.e(TAG, "Invalid onDeviceAdded callback as service is being destroyed");
                        return;
                    }

                    if (remoteDevice == null) {
                        Log.e(TAG, "Ignore if this is an invalid remote device");
                        return;
                    } else if (remoteDevice.getConnectionState() == 2) {
                        Log.e(TAG, "Ignoring connected remote");
                        return;
                    }

                    boolean isAutoPairEnabled = ConnectivityManager.matchCategory(remoteDevice
                            .getCategory(), 10);
                    if (!isAutoPairEnabled) {
                        Log.e(TAG, "Return as this device is not auto-pair enabled");
                        return;
                    }

                    // pair the found device
                    mPairingStarted.set(mConnectivityManager.pairDevice(remoteDevice));

                    // If pairing is failed , we need to start discovery again
                    if (!mPairingStarted.get()) {
                        Log.e(TAG, "onDeviceAdded..starting discovery again as pairing has failed now");
                        checkAndStartDiscovery();
                    } else {
                        if (allowDebugging()) {
                            Log.d(TAG, "Starting pairing timeout");
                        }
                        mHandler.sendEmptyMessageDelayed(TIMEOUT_PAIR_CONNECT, PAIRING_TIMEOUT);
                    }
                }
            });
        }

        @Override
        public void onDeviceDeleted(RemoteDevice remoteDevice) {}

        @Override
        public void onBatteryLevelChange(RemoteDevice remoteDevice, int batteryLevel) {}

        // Each finished scan starts another unless the manager reports a pairing in progress, so
        // discovery repeats until a timeout or connection ends the round.
        @Override
        public void onScanComplete(int[] styles, List<RemoteDevice> remoteDevices) {
            Log.i(TAG, "onScanComplete received..devices count:" + remoteDevices.size());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mIsDestroyed.get()) {
                        Log.e(TAG, "Invalid onScanComplete callback");
                        return;
                    }

                    if ((mConnectivityManager != null) &&
                        mConnectivityManager.isDeviceInPairingState()) {
                        Log.e(TAG, "onScanComplete received..device in pairing state..return");
                        return;
                    }

                    Log.i(TAG, "onScanComplete starting discovery");
                    checkAndStartDiscovery();
                }
            });
        }

        @Override
        public void onConnectedDevicesList(int[] styles, List<RemoteDevice> remoteDevice) {}

        // Removes the pair/connect timeout before anything else. Outside OOBE, a remote in
        // AUTO_PAIR_LIST reaching state 2 ends the round; any other state except 1 schedules a
        // rescan in one minute. During OOBE the first branch never matches, so even state 2
        // schedules that rescan.
        @Override
        public void onConnectStateChanged(final RemoteDevice remoteDevice, final int state) {
            Log.i(TAG, "onConnectStateChanged received..state:" + state);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (allowDebugging()) {
                        Log.d(TAG, "Removing connection timeout");
                    }
                    mHandler.removeMessages(TIMEOUT_PAIR_CONNECT);

                    if (mIsDestroyed.get()) {
                        Log.e(TAG, "Invalid onConnectStateChanged callback");
                        return;
                    }

                    if (remoteDevice == null) {
                        Log.e(TAG, "onConnectStateChanged Invalid Remote Device");
                        return;
                    } else if (!mOOBEStarted && ConnectivityManager.matchCategory(
                               remoteDevice.getCategory(), AUTO_PAIR_LIST) &&
                               (state == 2)) {
                        Log.i(TAG, "onConnectionStateChanged..Stopping service as a desired device is connected");
                        String connectedDeviceMacAddress = remoteDevice.getAddress();
                        if (!TextUtils.isEmpty(connectedDeviceMacAddress)) {
                            // Metrics are recorded only while the dialog is showing: the address
                            // that was just paired gives RE_PAIRED if it was in the snapshot and
                            // PAIRED otherwise, and any other address gives CONNECTED.
                            if (isDialogActive()) {
                                if (connectedDeviceMacAddress.equalsIgnoreCase(mPairingMACAddress)) {
                                    if (isExistingRemote(connectedDeviceMacAddress)) {
                                        Utils.recordMetricEvent(
                                            Utils.LOST_RC_DIALOG_RE_PAIRED);
                                    } else {
                                        Utils.recordMetricEvent(
                                            Utils.LOST_RC_DIALOG_PAIRED);
                                    }
                                } else {
                                    Utils.recordMetricEvent(
                                        Utils.LOST_RC_DIALOG_CONNECTED);
                                }
                            }
                        }
                        //stop discovery timer for disconnected Remote
                        //since discovery is stopped now.
                        mHandler.removeMessages(AUTO_PAIR_REMOTE_DISCONNECTION);
                        closeDialog();
                        // Must run before handleStopDiscoveryNotification, which clears the round
                        // flag that this call requires to send the connected event.
                        handleConnectedNotification(remoteDevice);
                        handleStopDiscoveryNotification();
                        stopSelf();
                    } else if (state != 1) {
                        //schedule discovery after wait time
                        Log.i(TAG, "onConnectionStateChanged..start scanning after wait time");
                        mHandler.sendEmptyMessageDelayed(AUTO_PAIR_REMOTE_DISCONNECTION, START_WAIT_TIME);
                    }
                }
            });
        }

        @Override
        public void onVersionUpdated(RemoteDevice remoteDevice, int version) {}

        @Override
        public void onHeadphonePlugged(RemoteDevice remoteDevice, boolean isPlugged) {}

        @Override
        public void onRemoteWipeComplete() {}


        // Removes the timeout first. Pair state 1 on a device in connection state 0 records its
        // address and asks to connect; a refused connect restarts discovery, otherwise a new
        // 30-second timeout starts. Pair state 2 restarts discovery, and any other state leaves no
        // timer running.
        @Override
        public void onPairStateChanged(final RemoteDevice device, final int state) {
            Log.i(TAG, "onPairStateChanged received..state:" + state);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (allowDebugging()) {
                        Log.d(TAG, "Removing pairing timeout");
                    }
                    mHandler.removeMessages(TIMEOUT_PAIR_CONNECT);

                    if (mIsDestroyed.get()) { // Invalid callback
                        Log.e(TAG, "Invalid onPairStateChangedcallback");
                        return;
                    }

                    if (device == null) {
                        Log.e(TAG, "device == null");
                        return;
                    }

                    if ((state == 1) &&
                        (device.getConnectionState() == 0)) {
                        Log.i(TAG, "onPairStateChanged calling connect device");
                        mPairingMACAddress = device.getAddress();
                        if ((mConnectivityManager != null) &&
                            !mConnectivityManager.connectDevice(device, null)) {
                            Log.e(TAG, "onPairStateChanged connectDevice failed, starting discovery");
                            checkAndStartDiscovery();
                        } else {
                            // start the timer for connection
                            if (allowDebugging()) {
                                Log.d(TAG, "Starting connect timeout");
                            }
                            mHandler.sendEmptyMessageDelayed(TIMEOUT_PAIR_CONNECT, PAIRING_TIMEOUT);

                        }
                    } else if (state == 2) {
                        checkAndStartDiscovery();
                    }
                }
            });
        }

        @Override
        public void onRemoteUpdateStarted(final RemoteDevice remoteDevice,
            final boolean isRemoteUpdate) {
        }
    };

    /**
     * Returns an empty list instead of querying when the manager is null; only category 10 is
     * requested, matching the pairing filter.
     */
    private List<RemoteDevice> getPairedDevices() {
        return (mConnectivityManager != null) ?
            mConnectivityManager.getPairedDeviceList(0,
                    new int[] { 10 }) :
            new ArrayList<RemoteDevice>();
    }

    /**
     * Matches addresses with a case-sensitive equals; with no snapshot taken the result is false.
     */
    private boolean isExistingRemote(String macAddress) {
        boolean matchingDevicePresent = false;
        if (mPairedDevices != null) {
            for (RemoteDevice rd : mPairedDevices) {
                if(allowDebugging()) {
                    Log.i(TAG, "paired mac address: " + rd.getAddress());
                }
                if (macAddress.equals(rd.getAddress())) {
                    matchingDevicePresent = true;
                    break;
                }
            }
        } else {
            Log.w(TAG, "paired devices null");
        }
        return matchingDevicePresent;
    }
}
