/*
 * Simulates the device around AutoPairService under Robolectric, as a JUnit rule or as a test of
 * its own that plays a file. play splits each step line into words, and step changes the device
 * state through shadows, static setters of the simulated services, broadcasts or service starts.
 * settle then runs the main looper and creates, starts and destroys services until nothing
 * changes. flush turns new app log lines, broadcasts sent by anything but the host and dialog
 * changes into output lines stamped with the simulated second, which the tests read through
 * output().
 */
package com.amazon.autopairservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.android.service.hdmi.AmazonHdmiServiceManager;
import com.amazon.arcus.ArcusFwkManager;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.RemoteDevice;
import com.android.server.power.AmazonPowerManager;

import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The host run: plays the device around the app under Robolectric. It reads steps, one a line
 * (README.md lists them), runs the services that were started after each step, and prints the
 * log lines, the broadcasts after the host's own, and the texts of a dialog that shows.
 * `mvn -q test -Dtest=DeviceRun -Dsteps=FILE` runs a file; the tests use it as a rule.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceRun extends ExternalResource {
    /**
     * before() registers this activity, and the setup step enables or disables it.
     */
    private static final ComponentName SETUP_ACTIVITY =
            new ComponentName("com.amazon.tv.oobe", "com.amazon.tv.oobe.OOBEActivity");

    /**
     * Log tags printed besides those starting with "AutoPair" or "com.amazon.".
     */
    private static final List<String> STAND_IN_TAGS = Arrays.asList("ConnectivityManager",
            "ArcusFwkManager", "KdmRecorder", "UXControllerManager", "AmazonHdmiService",
            "AmazonPowerManager", "ProductNameFormat");

    private final List<String> mOutput = new ArrayList<>();
    /**
     * One instance per service class name, from its first start until it is destroyed.
     */
    private final Map<String, Service> mServices = new HashMap<>();
    /**
     * Keyed by address in insertion order; disconnect looks remotes up here, and after() removes
     * each one from ConnectivityManager.
     */
    private final Map<String, RemoteDevice> mRemotes = new LinkedHashMap<>();
    /**
     * Every app id given a config, so after() can clear it from the server; duplicates are
     * harmless.
     */
    private final List<String> mAppIds = new ArrayList<>();
    private Application mApp;
    private boolean mEcho;
    /**
     * Simulated seconds, advanced only by the wait step and shown in each output line.
     */
    private int mSeconds;
    /**
     * Indexes into ShadowLog's list and the recorded broadcasts up to which flush has printed.
     */
    private int mLogsSeen;
    private int mBroadcastsSeen;
    /**
     * Start ids passed to onStartCommand, counting up from 1 across all services.
     */
    private int mStartId;
    /**
     * The dialog last printed as showing; flush clears it once the dialog is hidden.
     */
    private Dialog mDialog;

    @Test
    public void run() throws Exception {
        // Only the standalone run echoes to stdout; the rule form keeps output in memory.
        mEcho = true;
        // run() is itself the test here, not wrapped by the rule, so it calls before and after
        // itself.
        before();
        try {
            String steps = System.getProperty("steps", "examples/tv-power-on.steps");
            play(Files.readAllLines(Paths.get(steps)));
        } finally {
            after();
        }
    }

    @Override
    protected void before() {
        mApp = RuntimeEnvironment.getApplication();
        // Registers the HDMI and power managers under their service names, so getSystemService
        // returns these instances.
        ShadowContextImpl base = Shadow.extract(mApp.getBaseContext());
        base.setSystemService("AmazonHdmiService", new AmazonHdmiServiceManager());
        base.setSystemService("amazonpowermanagerservice", new AmazonPowerManager());
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(SETUP_ACTIVITY);
    }

    /** Destroys the running services and clears the device state that outlives a test. */
    @Override
    protected void after() {
        // Services still running get onDestroy without a host line, since nothing reads the output
        // any more.
        mServices.values().forEach(Service::onDestroy);
        // Static state in these classes outlives a test, so it is reset here.
        mRemotes.keySet().forEach(ConnectivityManager::removeRemote);
        mAppIds.forEach(appId -> ArcusFwkManager.setServerConfig(appId, null));
        AmazonHdmiServiceManager.setMediaPlaying(false);
        AmazonPowerManager.setLastDeviceWakeUpReason(null);
    }

    public void play(String... steps) {
        play(Arrays.asList(steps));
    }

    public void play(List<String> steps) {
        for (String line : steps) {
            // A blank line yields one empty word and is skipped, as is a line starting with #.
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            print("> " + line.trim());
            step(words, line.trim());
            // Settling after every step lets the services started by the step run before the next
            // step.
            settle();
        }
    }

    /** Everything printed so far. */
    public String output() {
        return String.join("\n", mOutput);
    }

    /** The running instance of the app's service, or null. */
    public AutoPairService service() {
        return (AutoPairService) mServices.get(AutoPairService.class.getName());
    }

    private void step(String[] words, String line) {
        PackageManager pm = mApp.getPackageManager();
        switch (words[0]) {
            case "feature":
                shadowOf(pm).setSystemFeature(words[1], true);
                break;
            case "prop":
                ShadowSystemProperties.override(words[1], words[2]);
                break;
            case "setup":
                // "running" enables the setup activity; any other word disables it.
                pm.setComponentEnabledSetting(SETUP_ACTIVITY, words[1].equals("running")
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                break;
            case "config":
                mAppIds.add(words[1]);
                // Limit 3 keeps the whole JSON as the third piece, spaces included.
                ArcusFwkManager.setServerConfig(words[1], line.split("\\s+", 3)[2]);
                break;
            case "remote":
                // Any fifth word sets the flag; only "connected" gives state 2. For example,
                // "remote R A 10" gives false and 0, "remote R A 10 connected" gives true and 2,
                // and another fifth word gives true and 0.
                String state = words.length > 4 ? words[4] : "";
                putRemote(new RemoteDevice(words[1], words[2], Integer.parseInt(words[3]),
                        !state.isEmpty(), state.equals("connected") ? 2 : 0));
                break;
            case "media":
                AmazonHdmiServiceManager.setMediaPlaying(words[1].equals("on"));
                break;
            case "wake":
                AmazonPowerManager.setLastDeviceWakeUpReason(words[1]);
                break;
            case "boot":
                broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "start":
                Intent start = new Intent(words[1]).setClass(mApp, AutoPairService.class);
                if (words.length > 2) {
                    // Only one KEY=VALUE extra is read; its value is parsed as a boolean, so
                    // anything but "true" in any case gives false.
                    String[] extra = words[2].split("=");
                    start.putExtra(extra[0], Boolean.parseBoolean(extra[1]));
                }
                mApp.startService(start);
                break;
            case "screen":
                shadowOf((PowerManager) mApp.getSystemService(PowerManager.class))
                        .setIsInteractive(words[1].equals("on"));
                break;
            case "disconnect":
                // The address must come from an earlier remote step, since remote is null
                // otherwise.
                RemoteDevice remote = mRemotes.get(words[1]);
                // Keeps the name and category and sets the flag with state 0, then broadcasts
                // state 0 as the drop.
                putRemote(new RemoteDevice(remote.getName(), remote.getAddress(),
                        remote.getCategory(), true, 0));
                broadcast(new Intent(BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED)
                        .putExtra(BluetoothProfile.EXTRA_STATE, 0));
                break;
            case "ok":
            case "back":
                // ok or back with no dialog showing prints a host line instead of failing.
                if (mDialog == null) {
                    print("host: no dialog shows");
                } else if (words[0].equals("ok")) {
                    ((AlertDialog) mDialog).getButton(DialogInterface.BUTTON_POSITIVE)
                            .performClick();
                } else {
                    mDialog.onBackPressed();
                }
                break;
            case "stop":
                mApp.stopService(new Intent(mApp, AutoPairService.class));
                break;
            case "wait":
                // Advances one second at a time and settles after each, so the work due at second
                // k runs and is stamped at k.
                for (int i = Integer.parseInt(words[1]); i > 0; i--) {
                    shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
                    mSeconds++;
                    settle();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    private void putRemote(RemoteDevice remote) {
        // Recorded here for disconnect and after(), then put into ConnectivityManager.
        mRemotes.put(remote.getAddress(), remote);
        ConnectivityManager.putRemote(remote);
    }

    private void broadcast(Intent intent) {
        mApp.sendBroadcast(intent);
        // Counting the host's own broadcast as seen keeps flush from printing it; the app's
        // replies to it are still printed.
        mBroadcastsSeen++;
    }

    /**
     * Runs what is due, starts, restarts and destroys services as the device would, and prints.
     * A service is created and started before anything that its onCreate posted runs.
     */
    private void settle() {
        // Repeats until a pass changes nothing. Looper tasks can start or stop services, and
        // onCreate, onStartCommand and onDestroy can post more work.
        boolean changed = true;
        while (changed) {
            shadowOf(Looper.getMainLooper()).idle();
            flush();
            changed = false;
            Intent intent;
            while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
                changed = true;
                String name = intent.getComponent().getClassName();
                Service service = mServices.get(name);
                if (service == null) {
                    // Flushing before each host line keeps earlier log lines ahead of it in the
                    // output.
                    flush();
                    print("host: create " + name);
                    service = Robolectric.buildService(serviceClass(name), intent).get();
                    // onCreate and onStartCommand both run before the next idle, so the work that
                    // onCreate posts waits behind the first start.
                    service.onCreate();
                    mServices.put(name, service);
                }
                flush();
                print("host: start " + name + " " + intent.getAction());
                // flags are always 0, and the start id rises for every start.
                service.onStartCommand(intent, 0, ++mStartId);
            }
            while ((intent = shadowOf(mApp).getNextStoppedService()) != null) {
                changed |= destroy(intent.getComponent().getClassName());
            }
            // Copies the keys because destroy removes entries while the loop runs.
            for (String name : new ArrayList<>(mServices.keySet())) {
                if (shadowOf(mServices.get(name)).isStoppedBySelf()) {
                    changed |= destroy(name);
                }
            }
            flush();
        }
    }

    private boolean destroy(String name) {
        Service service = mServices.remove(name);
        if (service != null) {
            flush();
            print("host: destroy " + name);
            // The service has already left the map, so service() returns null from onDestroy on.
            service.onDestroy();
        }
        // True only when a running service was destroyed; a stop for a service that is not running
        // counts as no change.
        return service != null;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Prints the app's and the stand-ins' new log lines, the broadcasts and the dialog. */
    private void flush() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
        // Continues from where the last flush stopped, so each log line prints once.
        for (; mLogsSeen < logs.size(); mLogsSeen++) {
            ShadowLog.LogItem item = logs.get(mLogsSeen);
            if (item.tag.startsWith("AutoPair") || item.tag.startsWith("com.amazon.")
                    || STAND_IN_TAGS.contains(item.tag)) {
                // item.type is the Log priority from VERBOSE 2 to ASSERT 7, mapped to index 0 to 5
                // of "VDIWEA"; for example, Log.i has type 4, index 2, and prints as I. Math.max
                // clamps lower types to V.
                print("log " + "VDIWEA".charAt(Math.max(0, item.type - 2)) + "/" + item.tag
                        + ": " + item.msg);
            }
        }
        List<Intent> broadcasts = shadowOf(mApp).getBroadcastIntents();
        for (; mBroadcastsSeen < broadcasts.size(); mBroadcastsSeen++) {
            print("broadcast: " + broadcasts.get(mBroadcastsSeen).getAction());
        }
        Dialog latest = ShadowDialog.getLatestDialog();
        // The close check runs first, so a dialog replaced within one flush prints "dialog closed"
        // before the new one's texts.
        if (mDialog != null && !mDialog.isShowing()) {
            print("dialog closed");
            mDialog = null;
        }
        // Comparing with mDialog keeps a dialog that is still showing from printing again on every
        // flush.
        if (latest != null && latest != mDialog && latest.isShowing()) {
            mDialog = latest;
            List<String> texts = new ArrayList<>();
            texts(mDialog.getWindow().getDecorView(), texts);
            print("dialog shows: " + String.join(" | ", texts));
        }
    }

    private static void texts(View view, List<String> texts) {
        // Walks depth-first in child order and takes each shown TextView with non-empty text, so
        // button labels are included.
        if (view instanceof TextView && view.isShown()
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void print(String text) {
        // The second is right-aligned in four places; for example, 65 gives "[  65s] text".
        String line = String.format("[%4ds] %s", mSeconds, text);
        mOutput.add(line);
        if (mEcho) {
            System.out.println(line);
        }
    }
}
