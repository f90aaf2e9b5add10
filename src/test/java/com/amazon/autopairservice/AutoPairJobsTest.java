/*
 * Plays the app's jobs from end to end through the DeviceRun rule. Each test feeds step lines such
 * as setup state, features, properties, remotes, config, boot and waits. It then checks the
 * printed host output, whether the service is still running, and the default shared preferences.
 * Deadlines are checked at their edges: a test waits one second short, asserts that nothing
 * happened yet, then waits the last second. The string constants are step lines and output
 * fragments that AutoPairRulesTest imports too, so they must follow DeviceRun's step grammar and
 * print format.
 */
package com.amazon.autopairservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;

/** One test a job (../shared/design.md), each driven through the host run. */
@RunWith(RobolectricTestRunner.class)
public class AutoPairJobsTest {
    /**
     * Through the feature step this sets the system feature, so the device counts as a TV; tests
     * without it run as the player and log "Handling auto pairing for SMP".
     */
    static final String TV = "feature com.amazon.hardware.tv_screen";
    /**
     * The trailing space separates the app id from the JSON appended after it; the config step
     * keeps everything after the second word, spaces included.
     */
    static final String TV_CONFIG = "config autopairservice_tv ";
    static final String PLAYER_CONFIG = "config autopairservice_player ";
    static final String KILL_SWITCH_OFF = "{\"killSwitch\":false}";
    /**
     * The start step sends this action straight to AutoPairService, without any broadcast.
     */
    static final String OOBE = "start com.amazon.autopairservice.action.START_OOBE";
    /**
     * STARTED and STOPPED match the host lines that settle and destroy print, so they show that
     * the service was created or destroyed but not which action caused it.
     */
    static final String STARTED = "host: create com.amazon.autopairservice.AutoPairService";
    static final String STOPPED = "host: destroy com.amazon.autopairservice.AutoPairService";
    /**
     * flush prints this prefix followed by the dialog's visible texts joined with " | ".
     */
    static final String DIALOG = "dialog shows: ";

    @Rule
    public final DeviceRun device = new DeviceRun();

    /**
     * Each test gets a fresh Robolectric application, so these preferences hold only what the
     * current test wrote.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bootStartsTheServiceOnlyAfterSetup() {
        // While the setup activity is enabled, a boot must not create the service.
        device.play("setup running", "boot");
        assertFalse(device.output().contains(STARTED));

        device.play("setup done");
        // An intent with an unrelated action goes straight to the receiver; a second later there
        // is still no service, so only a boot starts it.
        new BootReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent("other"));
        device.play("wait 1");
        assertFalse(device.output().contains(STARTED));

        device.play("boot");
        // Matches the host line "host: start ...AutoPairService
        // android.intent.action.BOOT_COMPLETED", which shows that the service is started with the
        // boot action.
        assertTrue(device.output().contains("Service android.intent.action.BOOT_COMPLETED"));
    }

    @Test
    public void aDroppedRemoteStartsTheServiceAfter30sWhileTheScreenIsOn() {
        // The remote goes from state 2 to 0 at second 0, so at 29 s there must be no service and
        // at 30 s the service starts with the connection-state action.
        device.play("screen on", "remote R AA:00:00:00:00:01 10 connected",
                "disconnect AA:00:00:00:00:01", "wait 29");
        assertNull(device.service());
        device.play("wait 1");
        assertTrue(device.output().contains(
                "AutoPairService android.bluetooth.input.profile.action.CONNECTION_STATE_CHANGED"));
    }

    @Test
    public void setupPairsAndConnectsARemoteAndSaysDeviceOnlineWhenStopped() {
        // With no fifth word the remote is neither flagged nor connected; 10 s after the OOBE
        // start it must be paired and connected.
        device.play("setup running", "remote R AA:00:00:00:00:01 10", OOBE, "wait 10");
        assertTrue(device.output().contains("connected R AA:00:00:00:00:01"));
        assertNotNull(device.service());

        device.play("stop");
        // endsWith proves that the DEVICE_ONLINE broadcast is the last line, printed after "host:
        // destroy", so the service sends it while it is destroyed.
        assertTrue(device.output().endsWith(
                "broadcast: com.amazon.device.controllermanager.DEVICE_ONLINE"));
    }

    @Test
    public void aServiceStartedWithARemoteConnectedStopsItself() {
        // The boot finds one connected category-3 remote, so the service logs the count and
        // destroys itself within the same settle.
        device.play("setup done", "remote R AA:00:00:00:00:01 3 connected", "boot");
        assertTrue(device.output().contains("1 remote(s) connected"));
        assertTrue(device.output().contains(STOPPED));
    }

    @Test
    public void tvPowerOnWithTheKillSwitchOnDiscoversSilentlyFor5Minutes() {
        // No config is set for the TV app id, so the kill switch stays on; by 61 s discovery has
        // run with no dialog.
        device.play(TV, "setup done", "prop sys.poweron.src power", "boot", "wait 61");
        assertTrue(device.output().contains("discovery type 0 categories [10]"));
        assertFalse(device.output().contains(DIALOG));

        // 61 + 298 = 359 s after boot the service still runs; at 360 s it is gone.
        device.play("wait 298");
        assertNotNull(device.service());
        device.play("wait 1");
        assertNull(device.service());
    }

    @Test
    public void theExampleShowsTheDialogThenPairsConnectsAndStops() throws Exception {
        // The path is relative to the working directory; DeviceRun.run plays the same file by
        // default.
        device.play(Files.readAllLines(Paths.get("examples/tv-power-on.steps")));
        String out = device.output();
        assertTrue(out.contains(DIALOG + "Looking for your remote"));
        // The dialog must show before the remote connects.
        assertTrue(out.indexOf(DIALOG) < out.indexOf("connected Remote AA:BB:CC:00:00:01"));
        assertTrue(out.contains("lost_rc_dialog_paired"));
        assertNull(device.service());
    }

    @Test
    public void aStandbyWakeByPowerShowsTheDialogAfter60s() {
        // Power-on boot, then screen off, a wake reason of POWER and screen on with isStrWakeUp
        // true; the dialog is absent at 59 s after the wake and present at 60 s.
        device.play(TV, "setup done", "prop sys.poweron.src power", TV_CONFIG + KILL_SWITCH_OFF,
                "boot", "start amazon.intent.action.USER_SCREEN_OFF", "wake android.policy:POWER",
                "start amazon.intent.action.USER_SCREEN_ON isStrWakeUp=true", "wait 59");
        assertFalse(device.output().contains(DIALOG));
        device.play("wait 1");
        assertTrue(device.output().contains(DIALOG));
    }

    @Test
    public void aPlayerWithTheScreenOnShowsTheDialogAfter60s() {
        device.play("setup done", PLAYER_CONFIG + KILL_SWITCH_OFF, "boot", "wait 60");
        assertTrue(device.output().contains("Handling auto pairing for SMP"));
        assertTrue(device.output().contains(DIALOG));
    }

    @Test
    public void pairingDiscoversPairsConnectsAndStops() {
        // The screen-mirroring feature here gives discovery type 1, where the TV test above sees
        // type 0; pairing must log before connecting, and the service is gone by 69 s.
        device.play(TV, "feature amazon.software.screen_mirroring", "setup done",
                "prop sys.poweron.src power", "remote R AA:00:00:00:00:01 10", "boot", "wait 69");
        String out = device.output();
        assertTrue(out.contains("discovery type 1 categories [10]"));
        assertTrue(out.indexOf("pair state 1: R") < out.indexOf("connected R"));
        assertNull(device.service());
    }

    @Test
    public void okOnTheDialogAcknowledgesItAndStops() {
        // The ok step clicks the dialog's positive button once it has shown at 60 s.
        device.play("setup done", PLAYER_CONFIG + KILL_SWITCH_OFF, "boot", "wait 60", "ok");
        String out = device.output();
        assertTrue(out.contains("lost_rc_dialog_acknowledged"));
        assertTrue(out.contains("lost_rc_dialog_notification"));
        assertTrue(out.contains("event LostRemoteEvent 19"));
        assertTrue(out.contains("dialog closed"));
        // The preference keys are compared exactly as the app writes them.
        assertTrue(prefs().getBoolean("AppRemoteConnceted", false));
        assertFalse(prefs().getBoolean("showAutoPairLostRemoteDialog", true));
        assertNull(device.service());
    }

    @Test
    public void aRemoteDroppingMidSessionStartsANewRoundAfter60s() {
        // The Pad remote drops at 61 s, so the new round is absent at 120 s and logged at 121 s.
        device.play(TV, "setup done", "prop sys.poweron.src power", TV_CONFIG + KILL_SWITCH_OFF,
                "remote Pad AA:00:00:00:00:05 5 connected", "boot", "wait 61",
                "disconnect AA:00:00:00:00:05", "wait 59");
        assertFalse(device.output().contains("Handling auto pairing for remote disconnection"));
        device.play("wait 1");
        String out = device.output();
        assertTrue(out.contains("Handling auto pairing for remote disconnection"));
        // split with limit -1 gives one piece more than the number of matches, so 3 means the
        // dialog was shown exactly twice.
        assertEquals(3, out.split("lost_rc_dialog_shown", -1).length);
    }

    @Test
    public void screenOffClosesTheDialogAndStops() {
        // A screen-off start sent after the dialog shows at 60 s.
        device.play("setup done", PLAYER_CONFIG + KILL_SWITCH_OFF, "boot", "wait 60",
                "start amazon.intent.action.USER_SCREEN_OFF");
        assertTrue(device.output().contains("dialog closed"));
        assertFalse(prefs().getBoolean("currentScreenOnStatus", true));
        assertNull(device.service());
    }

    @Test
    public void theConfigOfTheAppIdIsStored() {
        // The property makes the app use "lab" as its config id; the OOBE start fetches lab's
        // config and stores its values in preferences.
        device.play("prop persist.sys.lostremote.arcus lab", "setup running",
                "config lab {\"killSwitch\":false,\"dialogTimeout\":1000}", OOBE);
        assertFalse(prefs().getBoolean("autoPairKillSwitch", true));
        assertEquals(1000, prefs().getInt("autoPairLostRemoteDialogTimer", 0));
        // addAttribute logs "attribute <id> <key>=<value>", so these lines show which attributes
        // the app set for lab.
        assertTrue(device.output().contains("attribute lab product="));
        assertTrue(device.output().contains("attribute lab dsn="));
    }
}
