/*
 * Drives the launcher activity's start-up chain by hand, one request and answer at a time. The
 * first test turns both location providers off and checks the placeholder readings. It then
 * accepts the location-settings dialog and feeds back the settings result. Next it grants
 * Bluetooth and then location permissions through grant, and answers the enable-Bluetooth request.
 * It ends by expecting the BLE-prepare broadcast and the saved all-permissions flag. The second
 * test forces SDK_INT to Android 6 and expects location to be requested first.
 */
package com.privavio.lt.thermometer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import com.privavio.lt.thermometer.AppHarness;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.manager.MyBleManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Start and get Bluetooth ready. */
public class BluetoothReadyTest extends AppHarness {

    @Test
    public void startShowsPlaceholdersThenWalksTheBluetoothChain() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        Activity main = startApp();
        // These are the placeholder texts shown before any reading arrives; the ℃ unit follows
        // from Resource.isC, which the harness resets to true.
        assertEquals("LL.L", text(main, R.id.tvTemperature));
        assertEquals("LL", text(main, R.id.tvHumidity));
        assertEquals("℃", text(main, R.id.tvTemperatureUnit));
        assertEquals(app.getString(R.string.the_bluetooth_signal_is_disconnected),
                text(main, R.id.tvBleSignTip));

        // Location service off: the dialog offers its settings page.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // performClick runs the button's listener synchronously, and idle(0) drains whatever that
        // click posted to the main looper.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        // getNextStartedActivityForResult takes the request off the shadow's queue, so later calls
        // see only newer ones.
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // Back with the service on: Bluetooth permissions, then location permissions.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // receiveResult delivers onActivityResult for the same intent the activity started, and
        // Robolectric matches it to the original request code.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, null);
        // getLastRequestedPermission returns the latest requestPermissions call without removing
        // it, so the request code tells which step of the chain asked.
        ShadowActivity.PermissionsRequest ble = shadowOf(main).getLastRequestedPermission();
        assertEquals(BaseActivity.REQUEST_CODE_PERMISSION_BLE, ble.requestCode);
        grant(main, ble);
        // This request exists only if granting the Bluetooth set led to a new one. Otherwise the
        // last request would still be the Bluetooth one and the request-code assertion would fail.
        ShadowActivity.PermissionsRequest loc = shadowOf(main).getLastRequestedPermission();
        assertEquals(BaseActivity.REQUEST_CODE_PERMISSION_LOCATION, loc.requestCode);
        assertArrayEquals(BaseActivity.LocationPermissionArr, loc.requestedPermissions);
        grant(main, loc);

        // Bluetooth off: the enable request; once it is on, the BLE-prepare broadcast and the flag.
        Intent enable = shadowOf(main).getNextStartedActivityForResult().intent;
        // grantAndEnable is not called in this test, so the adapter starts disabled and the
        // activity asks for it to be turned on.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(enable, Activity.RESULT_OK, null);
        // getBroadcastIntents lists every broadcast sent through the application, so a
        // BROADCAST_BLE_PREPARE sent at any point in the test satisfies this check.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> BaseActivity.BROADCAST_BLE_PREPARE.equals(i.getAction())));
        // The default of false makes a missing key fail the assertion.
        assertTrue(app.getSharedPreferences(MyBleManager.SP_FILE_NAME, Context.MODE_PRIVATE)
                .getBoolean(MyBleManager.IS_GET_ALL_PERMISSION, false));
    }

    @Test
    public void onAndroid6TheStartAsksForLocationBeforeBluetooth() throws Exception {
        // Overwriting the static SDK_INT with M (API 23) before the activity starts makes the
        // version checks on the start-up path see Android 6.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        Activity main = startApp();
        ShadowActivity.PermissionsRequest loc = shadowOf(main).getLastRequestedPermission();
        assertEquals(BaseActivity.REQUEST_CODE_PERMISSION_LOCATION, loc.requestCode);
        assertArrayEquals(BaseActivity.LocationPermissionArr, loc.requestedPermissions);
    }

    /**
     * Acts like the user pressing Allow. The shadow application first records the permissions as
     * granted, so later permission checks pass. Then the activity's callback receives one
     * PERMISSION_GRANTED per requested permission, in the same order. The callback is called
     * directly, so it runs synchronously on the test thread.
     */
    private void grant(Activity activity, ShadowActivity.PermissionsRequest request) {
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
}
