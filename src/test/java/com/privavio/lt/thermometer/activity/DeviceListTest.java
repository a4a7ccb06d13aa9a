/*
 * Checks the scan screen. With permissions granted and Bluetooth on, tapping the scan icon opens
 * DeviceListActivity and the thermometer peer comes into range. Its row appears with the
 * disconnected label, and tapping it shows progress until the row shows the hook and edit icons
 * and the peer reports a connection. Dropping and restoring the link must bring the manager back
 * to START_CONNECT without adding a second entry. Without permissions, the scan icon's dialog
 * leads to the app's system details page instead.
 */
package com.privavio.lt.thermometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.privavio.lt.thermometer.AppHarness;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.enumerate.BleStateEnum;
import com.privavio.lt.thermometer.manager.MyBleManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Find and connect a thermometer. */
public class DeviceListTest extends AppHarness {

    @Test
    public void scanListsTheThermometerAndATapConnectsIt() throws Exception {
        grantAndEnable();
        Activity main = startApp();
        main.findViewById(R.id.ivScan).performClick();
        Activity list = startNext(main);
        assertTrue(list instanceof DeviceListActivity);
        assertEquals(View.VISIBLE, list.findViewById(R.id.rlSearch).getVisibility());
        // The peer enters range only after the list is open and already searching, so the scan in
        // progress is what finds it.
        peerInRange(hours(3));

        RecyclerView devices = list.findViewById(R.id.recyclerView);
        // waitFor alternates looper idling with short sleeps, so callbacks from the BLE library's
        // threads can arrive. Both visibility and exactly one child are required.
        waitFor("the thermometer listed", () -> devices.getVisibility() == View.VISIBLE && devices.getChildCount() == 1);
        View row = devices.getChildAt(0);
        assertEquals(NAME, ((TextView) row.findViewById(R.id.tvDeviceName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tvDisconnect).getVisibility());

        row.performClick();
        // This is checked right after the click with no looper idle, so the progress overlay has
        // to be shown synchronously by the click itself.
        assertEquals(View.VISIBLE, list.findViewById(R.id.rlProgress).getVisibility());
        waitFor("the row connected", () -> devices.getChildCount() == 1
                && devices.getChildAt(0).findViewById(R.id.ivHook).getVisibility() == View.VISIBLE);
        View connected = devices.getChildAt(0);
        assertEquals(View.VISIBLE, connected.findViewById(R.id.ivEdit).getVisibility());
        assertEquals(View.GONE, connected.findViewById(R.id.tvDisconnect).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.rlProgress).getVisibility());
        assertTrue(peer.isConnected());

        // Link lost and back in range: the rescan finds it again, and it is listed once.
        peer.leaveRange();
        // Leaving and re-entering range back to back with no wait in between breaks the link
        // briefly while the list is still open.
        peer.enterRange();
        waitFor("found again", () -> MyBleManager.getInstance().getBleStateEnum() == BleStateEnum.START_CONNECT);
        // A size of 1 shows that the rescan result was merged with the existing entry rather than
        // appended.
        assertEquals(1, MyBleManager.getInstance().mBleDeviceList.size());
    }

    @Test
    public void withoutPermissionsTheScanIconOffersTheAppSettings() throws Exception {
        // No grantAndEnable here, so the shadow application holds none of the permissions and the
        // scan icon shows a dialog instead of opening the list.
        Activity main = startApp();
        main.findViewById(R.id.ivScan).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The package: URI names this app, so the settings screen opens on its own details page.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
