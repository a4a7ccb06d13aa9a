package com.privavio.lt.thermometer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.clj.fastble.BleManager;
import com.privavio.lt.thermometer.analysis.Resource;
import com.privavio.lt.thermometer.manager.MyBleManager;
import com.privavio.lt.thermometer.peer.ThermometerPeer;
import com.privavio.lt.thermometer.utils.AnalyseManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a phone would under Robolectric: activities from the manifest, the app's
 * singletons fresh for each test, and a thermometer stand-in peer in range.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    protected static final String NAME = "LT_1234";
    protected static final String ADDRESS = "C0:FF:EE:12:34:56";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected ThermometerPeer peer;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void freshSingletons() {
        ReflectionHelpers.setStaticField(MyBleManager.class, "instance", null);
        ReflectionHelpers.setStaticField(Resource.class, "resource", null);
        ReflectionHelpers.setStaticField(AnalyseManager.class, "analyseManager", null);
        ReflectionHelpers.setStaticField(BleManager.class, "instance", null);
        Resource.isC = true;
    }

    @After
    public void closeApp() {
        if (peer != null) {
            peer.leaveRange();
        }
        for (int i = controllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = controllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        AnalyseManager.getInstance().stopThread();
        idle(0);
    }

    /** Permissions granted and Bluetooth on, as after the app's first start. */
    protected void grantAndEnable() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** The state a first connection leaves: permissions saved and the thermometer remembered. */
    protected void remember() {
        app.getSharedPreferences(MyBleManager.SP_FILE_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(MyBleManager.IS_GET_ALL_PERMISSION, true)
                .putString(MyBleManager.LAST_CONNECT_DEVICE_NAME, NAME)
                .putString(NAME, NAME)
                .commit();
    }

    /** The stand-in thermometer in range: 23.5 ℃, 45 %, battery high, ℃, and the given history. */
    protected ThermometerPeer peerInRange(float[][] history) {
        peer = new ThermometerPeer(NAME, ADDRESS);
        peer.setReading(23.5f, 45f, 1, 0);
        peer.setVersion("V1.0.2");
        peer.setHistory(history);
        peer.enterRange();
        return peer;
    }

    /** Hourly history ending now: temperature 20.0 + hour index / 10, humidity 50.0 + hour index. */
    protected static float[][] hours(int count) {
        float[][] history = new float[count][];
        for (int i = 0; i < count; i++) {
            history[i] = new float[]{20f + i / 10f, 50f + i};
        }
        return history;
    }

    /** How many of the last count hours fall on today. */
    protected static int hoursToday(int count) {
        return Math.min(count, Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1);
    }

    /** Starts the launcher activity that the manifest names. */
    protected Activity startApp() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(launch);
    }

    /** Starts the activity that the given one last asked for. */
    protected Activity startNext(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("an activity was started", next != null);
        return start(next);
    }

    private Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle(0);
        return controller.get();
    }

    protected ActivityController<?> controllerOf(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException("not started here: " + activity);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (and the clock) forward by the given time. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets the main looper and the app's own threads run until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            idle(50);
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
