/*
 * Runs one long scenario in which the link to the remembered thermometer follows the Bluetooth
 * adapter and the app's foreground state. Turning the adapter on leads to a connection. Going to
 * the background drops the link after somewhere between 2 and 2.6 seconds, and returning
 * reconnects it. Turning the adapter off shows placeholder text. Recreating the activity must send
 * no foreground broadcast. Each adapter change is simulated by setting the shadow adapter's
 * enabled flag and broadcasting `ACTION_STATE_CHANGED`.
 */
package com.privavio.lt.thermometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.privavio.lt.thermometer.AppHarness;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.enumerate.BleStateEnum;
import com.privavio.lt.thermometer.listener.AppLifecycleListener;
import com.privavio.lt.thermometer.manager.MyBleManager;

import org.robolectric.android.controller.ActivityController;

import org.junit.Test;

/** Stay connected. */
public class StayConnectedTest extends AppHarness {

    @Test
    public void bluetoothOnFindsTheRememberedDeviceAndTheLinkFollowsTheApp() throws Exception {
        grantAndEnable();
        // The adapter is off when the app starts, so the later connection must come from the
        // adapter turning on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        remember();
        peerInRange(hours(3));
        Activity main = startApp();

        // Bluetooth turned on: a scan finds the remembered thermometer and connects it.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        adapterState(BluetoothAdapter.STATE_ON);
        waitFor("connected", this::connected);

        // Two and a half seconds in the background disconnect it; coming back reconnects it.
        ActivityController<?> controller = controllerOf(main);
        controller.pause().stop();
        // After 2000 ms in the background the link must still be up, and 600 ms later it must be
        // down. This pins the disconnect delay between 2.0 and 2.6 seconds.
        idle(2000);
        assertTrue(connected());
        idle(600);
        assertEquals(BleStateEnum.DISCONNECT, MyBleManager.getInstance().getBleStateEnum());
        controller.restart().resume();
        waitFor("reconnected", this::connected);

        // Bluetooth turned off: placeholders.
        adapterState(BluetoothAdapter.STATE_TURNING_OFF);
        // The enabled flag is cleared between the `TURNING_OFF` and `OFF` broadcasts, so anything
        // reading it on the `OFF` broadcast sees the adapter disabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        adapterState(BluetoothAdapter.STATE_OFF);
        idle(0);
        assertEquals("LL.L", text(main, R.id.tvTemperature));
        assertEquals("LL", text(main, R.id.tvHumidity));

        // A rotation recreates the screen, but the app never left the foreground.
        shadowOf(app).clearBroadcastIntents();
        controller.recreate();
        idle(0);
        // The intent list was cleared just before `recreate`, so any `BROADCAST_IN_FOREGROUND`
        // found here was sent during the recreation.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .noneMatch(i -> AppLifecycleListener.BROADCAST_IN_FOREGROUND.equals(i.getAction())));
    }

    /**
     * Both sides must agree: the peer sees a link, and the manager's state is `CONNECT_SUCCESS`.
     */
    private boolean connected() {
        return peer.isConnected() && MyBleManager.getInstance().getBleStateEnum() == BleStateEnum.CONNECT_SUCCESS;
    }

    /**
     * Sends the same adapter-state broadcast the app listens for, then calls `idle(0)` before the
     * caller asserts anything.
     */
    private void adapterState(int state) {
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
    }
}
