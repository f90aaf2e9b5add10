/*
 * Checks the single rules, branches and error paths behind the jobs, with the same DeviceRun rule
 * and step strings. Besides plain steps it works on the simulated device services directly. It
 * changes the config server and syncs again through ArcusFwkManager, and it removes a remote from
 * ConnectivityManager in the middle of pairing. It also takes the service's private connectivity
 * callback by reflection to feed it devices. Each direct call is followed by a wait, so the main
 * looper and DeviceRun's settle pass handle what it posted.
 */
package com.amazon.autopairservice;

import static com.amazon.autopairservice.AutoPairJobsTest.DIALOG;
import static com.amazon.autopairservice.AutoPairJobsTest.KILL_SWITCH_OFF;
import static com.amazon.autopairservice.AutoPairJobsTest.OOBE;
import static com.amazon.autopairservice.AutoPairJobsTest.PLAYER_CONFIG;
import static com.amazon.autopairservice.AutoPairJobsTest.STARTED;
import static com.amazon.autopairservice.AutoPairJobsTest.STOPPED;
import static com.amazon.autopairservice.AutoPairJobsTest.TV;
import static com.amazon.autopairservice.AutoPairJobsTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothInputDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.amazon.arcus.ArcusFwkManager;
import com.amazon.connectivitymanager.ConnectivityManager;
import com.amazon.connectivitymanager.IConnectivityEventCallback;
import com.amazon.connectivitymanager.RemoteDevice;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AutoPairRulesTest {
    /**
     * A category-10 remote with no fifth word, so it is neither flagged nor connected when pairing
     * starts.
     */
    private static final String REMOTE = "remote R AA:00:00:00:00:01 10";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Rule
    public final DeviceRun device = new DeviceRun();

    /** The device's config client syncs the app id again, as it does now and then. */
    private void sync(String appId) {
        // syncId only posts the fetch to the main looper; the one-second wait runs it and the
        // app's handling of the sync broadcast.
        ArcusFwkManager.getInstance(mApp).syncId(appId);
        device.play("wait 1");
    }

    @Test
    public void aStartWithoutActionIsIgnored() {
        // The intent has no action and bypasses the start step, so settle passes a null action to
        // onStartCommand.
        mApp.startService(new Intent(mApp, AutoPairService.class));
        device.play("wait 1");
        assertTrue(device.output().contains("empty action"));
    }

    @Test
    public void theConfigDefaultsToKillSwitchOffWhenInvalidOrEmptyAndOnWhenTheKeyIsMissing() {
        // "defaults" becomes the config id, and the OOBE start syncs it while the server holds
        // nothing for it.
        device.play("prop persist.sys.lostremote.arcus defaults", "setup running", OOBE);
        // An empty object stores kill switch on and the dialog timer of 300000 ms.
        ArcusFwkManager.setServerConfig("defaults", "{}");
        sync("defaults");
        assertTrue(prefs().getBoolean("autoPairKillSwitch", false));
        assertEquals(300000, prefs().getInt("autoPairLostRemoteDialogTimer", 0));

        // Unparsable JSON turns the kill switch off.
        ArcusFwkManager.setServerConfig("defaults", "{killSwitch");
        sync("defaults");
        assertFalse(prefs().getBoolean("autoPairKillSwitch", true));

        // A config without killSwitch followed by an empty string ends with the kill switch off
        // and the timer back at 300000, so an empty config also resets the timer.
        ArcusFwkManager.setServerConfig("defaults", "{\"dialogTimeout\":1}");
        sync("defaults");
        ArcusFwkManager.setServerConfig("defaults", "");
        sync("defaults");
        assertFalse(prefs().getBoolean("autoPairKillSwitch", true));
        assertEquals(300000, prefs().getInt("autoPairLostRemoteDialogTimer", 0));
    }

    @Test
    public void aSyncThatTurnsTheKillSwitchOnClosesTheDialog() {
        // The dialog shows at 60 s under kill switch off; the server then holds a config that
        // turns it on, and the sync closes the dialog.
        device.play("setup done", PLAYER_CONFIG + KILL_SWITCH_OFF, "boot", "wait 60",
                PLAYER_CONFIG + "{\"killSwitch\":true}");
        sync("autopairservice_player");
        assertTrue(device.output().contains("dialog closed"));
    }

    @Test
    public void aPairThatFailsWithState2StartsDiscoveryAgain() {
        device.play("setup running", REMOTE, OOBE, "wait 6");
        // Removing the remote 6 s after the OOBE start makes the pairing fail.
        ConnectivityManager.removeRemote("AA:00:00:00:00:01");
        device.play("wait 1");
        String out = device.output();
        // Looks for a discovery line that comes after the "state:2" log.
        assertTrue(out.indexOf("discovery type", out.indexOf("state:2")) > 0);
    }

    @Test
    public void noAnswerToPairOrConnectWithin30sStartsDiscoveryAgain() {
        device.play("setup running", REMOTE, OOBE, "wait 8");
        // The remote vanishes at 8 s, so pair or connect gets no answer; the timeout is absent at
        // 36 s and logged at 37 s.
        ConnectivityManager.removeRemote("AA:00:00:00:00:01");
        device.play("wait 28");
        assertFalse(device.output().contains("TIMEOUT_PAIR_CONNECT"));
        device.play("wait 1");
        String out = device.output();
        assertTrue(out.indexOf("discovery type", out.indexOf("TIMEOUT_PAIR_CONNECT")) > 0);
    }

    @Test
    public void aConnectedRemoteOrAnotherCategoryIsNotPaired() throws Exception {
        device.play("setup running", "remote R AA:00:00:00:00:01 10 connected",
                "remote Pad AA:00:00:00:00:05 5", OOBE);
        // Reads the private field by its name, so renaming mConnectivityCallback breaks this test.
        Field field = AutoPairService.class.getDeclaredField("mConnectivityCallback");
        field.setAccessible(true);
        IConnectivityEventCallback callback =
                (IConnectivityEventCallback) field.get(device.service());
        // The arguments follow DeviceRun's remote step: name, address, category, a flag and a
        // state where 2 means connected. R is connected and must be ignored; Pad's category 5 is
        // not auto-paired.
        callback.onDeviceAdded(new RemoteDevice("R", "AA:00:00:00:00:01", 10, true, 2));
        callback.onDeviceAdded(new RemoteDevice("Pad", "AA:00:00:00:00:05", 5, false, 0));
        device.play("wait 1");
        String out = device.output();
        assertTrue(out.contains("Ignoring connected remote"));
        assertTrue(out.contains("not auto-pair enabled"));
        assertFalse(out.contains("pairing "));
    }

    @Test
    public void onlyADropWhileTheScreenStaysOnStartsTheService() {
        // The remote drops at 0 s and the screen is off from 10 s to 35 s; then a state-2
        // broadcast follows.
        device.play("screen on", "remote R AA:00:00:00:00:01 10 connected",
                "disconnect AA:00:00:00:00:01", "wait 10", "screen off", "wait 25", "screen on");
        // This bypasses DeviceRun.broadcast, so flush prints it as a broadcast line.
        mApp.sendBroadcast(new Intent(BluetoothInputDevice.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, 2));
        // 31 s later the service must still not have been created.
        device.play("wait 31");
        assertFalse(device.output().contains(STARTED));
    }

    @Test
    public void thePlayerStopsWhileMediaPlaysOrWithTheKillSwitchOn() {
        // While HDMI media plays, a boot creates and at once destroys the service.
        device.play("setup done", "media on", "boot");
        assertTrue(device.output().contains(STOPPED));
        assertNull(device.service());

        // After media stops, a second boot keeps the service alive to 59 s. At 60 s it handles the
        // player case but shows no dialog under the kill switch that is on by default, and it
        // stops.
        device.play("media off", "boot", "wait 59");
        assertNotNull(device.service());
        device.play("wait 1");
        assertTrue(device.output().contains("Handling auto pairing for SMP"));
        assertFalse(device.output().contains(DIALOG));
        assertNull(device.service());
    }

    @Test
    public void aStandbyWakeWithTheKillSwitchOnStops() {
        // Without a TV config the kill switch stays on, so a standby wake by power leaves no
        // service running.
        device.play(TV, "setup done", "prop sys.poweron.src power", "boot",
                "start amazon.intent.action.USER_SCREEN_OFF", "wake android.policy:POWER",
                "start amazon.intent.action.USER_SCREEN_ON isStrWakeUp=true");
        assertNull(device.service());
    }

    @Test
    public void theDialogClosesOnItsTimeoutAndBackAcknowledgesIt() {
        // dialogTimeout 5000 closes the dialog shown at 60 s at 65 s: not yet at 64 s, closed at
        // 65 s.
        device.play("setup done", PLAYER_CONFIG + "{\"killSwitch\":false,\"dialogTimeout\":5000}",
                "boot", "wait 64");
        assertFalse(device.output().contains("lost_rc_dialog_timed_out"));
        device.play("wait 1");
        assertTrue(device.output().contains("dialog closed"));
        assertTrue(device.output().contains("lost_rc_dialog_timed_out"));
        // A timeout closes the dialog without stopping the service.
        assertNotNull(device.service());

        // Screen off, a new boot and 60 s show the dialog again; the back key then acknowledges it
        // and the service stops.
        device.play("start amazon.intent.action.USER_SCREEN_OFF", "boot", "wait 60", "back");
        assertTrue(device.output().contains("lost_rc_dialog_acknowledged"));
        assertNull(device.service());
    }
}
