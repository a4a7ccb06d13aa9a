/*
 * Drives the settings screen against the simulated thermometer `peer`. Each test first connects
 * the app through `connectedApp`, then opens settings from the main screen. It then clicks views
 * and checks two things: the command bytes the peer received, and the text shown on screen. Device
 * answers arrive asynchronously, so the tests wait on conditions with `waitFor` rather than
 * asserting at once. The unit test shows that the displayed unit changes only after the device
 * reports it. The restore test waits for the 0xA5 reset frame and then for the day history to
 * empty.
 */
package com.privavio.lt.thermometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.privavio.lt.thermometer.AppHarness;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.analysis.Resource;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Date;

/** Settings, the unit change and the factory reset. */
public class SettingTest extends AppHarness {

    @Test
    public void settingsShowUnitBatteryAndTheVersionAskedFromTheDevice() throws Exception {
        Activity main = connectedApp();
        main.findViewById(R.id.tvSetting).performClick();
        Activity setting = startNext(main);
        assertTrue(setting instanceof SettingActivity);
        waitFor("the version", () -> "V1.0.2".equals(text(setting, R.id.tvVersionNumber)));
        // 0xA4 is the command byte of the version request; `ProtocolManagerTest` expects
        // `getVersionInfo` to produce a frame starting AAAAA4.
        assertTrue(peer.getCommands().contains(0xA4));
        assertEquals("℃", text(setting, R.id.tvTemperatureUnit));
        // `connectedApp` waits until `getPower()` is 1, and that level is shown as the high
        // string.
        assertEquals(app.getString(R.string.high), text(setting, R.id.tvPower));
    }

    @Test
    public void confirmedUnitChangesWhenTheDeviceReportsIt() throws Exception {
        Activity main = connectedApp();
        Activity setting = settingsOf(main);
        setting.findViewById(R.id.tvTemperatureUnit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirmed untouched, the dialog sends the unit it shows checked: the device's ℃.
        dialog.findViewById(R.id.tvConfirm).performClick();
        // The unit query and the unit change both use command 0xA2, so one 0xA2 frame is already
        // counted before this confirm. Waiting for exactly two therefore waits for the change
        // itself.
        waitFor("the unit command", () -> Collections.frequency(peer.getCommands(), 0xA2) == 2);
        // Unit 0 is ℃, matching the unit byte of the reading frames in `ResourceTest`.
        assertEquals(0, peer.getUnit());

        setting.findViewById(R.id.tvTemperatureUnit).performClick();
        // `dialog` is not fetched again, so this relies on the screen reshowing the same `Dialog`
        // instance for the second click.
        dialog.findViewById(R.id.rlF).performClick();
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("℃", text(setting, R.id.tvTemperatureUnit)); // not before the device answers
        waitFor("℉ from the device", () -> "℉".equals(text(setting, R.id.tvTemperatureUnit)));
        assertEquals(1, peer.getUnit());

        setting.findViewById(R.id.ivBack).performClick();
        assertTrue(setting.isFinishing());
        controllerOf(main).pause().resume();
        // The main screen only shows the new unit after a pause and resume, once the device has
        // switched to 1 (℉).
        assertEquals("74.3", text(main, R.id.tvTemperature));
        assertEquals("℉", text(main, R.id.tvTemperatureUnit));
    }

    @Test
    public void confirmedRestoreClearsTheHistoryOnTheDevicesAcknowledgement() throws Exception {
        Activity setting = settingsOf(connectedApp());
        // The history must start non-empty; otherwise the final wait would pass even if the reset
        // did nothing.
        assertFalse(Resource.getInstance().getDayList(new Date()).isEmpty());
        setting.findViewById(R.id.rl_restore_factory_setting).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        waitFor("the reset sent", () -> peer.getCommands().contains(0xA5));
        waitFor("the history cleared", () -> Resource.getInstance().getDayList(new Date()).isEmpty());
    }

    /** The remembered thermometer connected from the app's start, its reading and history in. */
    private Activity connectedApp() throws Exception {
        grantAndEnable();
        remember();
        peerInRange(hours(3));
        Activity main = startApp();
        // Power must equal 1 as well, because the battery text asserted in the first test depends
        // on it.
        waitFor("reading and history", () -> peer.isConnected() && Resource.getInstance().isReceiveComplete()
                && Resource.getInstance().getPower() == 1);
        return main;
    }

    /**
     * Opens settings through `ivSetting`, while the first test goes through `tvSetting`, so both
     * entry points are exercised.
     */
    private Activity settingsOf(Activity main) throws Exception {
        main.findViewById(R.id.ivSetting).performClick();
        return startNext(main);
    }
}
