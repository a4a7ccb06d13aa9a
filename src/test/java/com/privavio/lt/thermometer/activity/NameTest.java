/*
 * Follows a first connection made from the device list. A naming dialog appears, an empty name is
 * refused with a toast, and a typed name closes the dialog and renames the row. That name is
 * stored in shared preferences under the device's advertised name. After the history command,
 * cycling the main screen through pause and resume must show the name. Finally the link drops and
 * returns; the list must close itself without asking again, and the manager's device keeps the
 * name.
 */
package com.privavio.lt.thermometer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.privavio.lt.thermometer.AppHarness;
import com.privavio.lt.thermometer.R;
import com.privavio.lt.thermometer.enumerate.BleStateEnum;
import com.privavio.lt.thermometer.manager.MyBleManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Name the thermometer. */
public class NameTest extends AppHarness {

    @Test
    public void firstConnectionAsksForANameThatIsKeptForTheNextConnection() throws Exception {
        grantAndEnable();
        // No remember() here, so nothing is stored for this device and the connection counts as a
        // first one.
        peerInRange(hours(3));
        Activity main = startApp();
        main.findViewById(R.id.ivScan).performClick();
        Activity list = startNext(main);
        RecyclerView devices = list.findViewById(R.id.recyclerView);
        waitFor("the thermometer listed", () -> devices.getChildCount() == 1);
        devices.getChildAt(0).performClick();
        waitFor("the name dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.etDeviceName);
        // Confirming with the field still empty shows a toast and keeps the dialog open.
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertEquals(app.getString(R.string.please_enter_device_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        name.setText("Kitchen");
        dialog.findViewById(R.id.tvConfirm).performClick();
        assertFalse(dialog.isShowing());
        idle(0);
        assertEquals("Kitchen", ((TextView) devices.getChildAt(0).findViewById(R.id.tvDeviceName)).getText().toString());
        // The key is the advertised name and the value is the chosen name, the same layout that
        // remember writes as NAME to NAME.
        assertEquals("Kitchen", app.getSharedPreferences(MyBleManager.SP_FILE_NAME, Context.MODE_PRIVATE).getString(NAME, ""));

        // The main screen shows it once the history is in.
        waitFor("history", () -> peer.getCommands().contains(0xA3));
        // The main screen sits behind the list, and cycling it through pause and resume is what
        // lets its tip pick up the new name.
        controllerOf(main).pause().resume();
        waitFor("the name on the main screen",
                () -> "Kitchen".equals(text(main, R.id.tvBleSignTip)));

        // The next connection keeps it and asks no more: the list closes itself.
        peer.leaveRange();
        // Waiting for DISCONNECT first makes sure the check below sees a new connection, not the
        // old one.
        waitFor("the drop", () -> MyBleManager.getInstance().getBleStateEnum() == BleStateEnum.DISCONNECT);
        peer.enterRange();
        // list.isFinishing shows that the list activity closed itself once the known device
        // reconnected.
        waitFor("reconnected", () -> peer.isConnected() && list.isFinishing());
        // The manager's first device entry still carries the chosen name after reconnecting.
        assertEquals("Kitchen", MyBleManager.getInstance().mBleDeviceList.get(0).getRemarkName());
    }
}
