/*
 * Boots the real Application and the launcher activity that the manifest names, drains the main
 * looper, and then records what a user would see. It prints every visible, non-empty TextView in
 * view-tree order. It renders the decor view with native graphics on a fixed 360x640 dp xhdpi
 * screen and writes the result as a PNG under target. It makes no assertions, so it fails only if
 * a step along the way throws.
 */
package com.privavio.lt.thermometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start in its host (not part of the test run): mvn -q test -Dtest=StartApp. Starts the
 * Application and the launcher activity that the manifest names, runs the main looper through
 * start-up, prints the visible text of the main screen and saves target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the MAIN/LAUNCHER entry of the merged manifest, so
        // the run follows whatever activity is declared there rather than a fixed class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, which gives the window a
        // laid-out decor view with a non-zero size for the bitmap below.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // Runs the tasks already queued on the main looper, so UI updates posted during start-up
        // are applied before the text is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Application: " + app.getClass().getName() + ", launcher: " + launcher.getName());
        View decor = controller.get().getWindow().getDecorView();
        printText(decor);
        // The qualifiers set 360x640 dp at xhdpi, which is twice the density, so the display is
        // 720x1280 px.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        // Tearing the activity down through pause, stop and destroy ends its lifecycle before the
        // test finishes.
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first walk over the view tree. A view that is invisible or gone is skipped together
     * with its whole subtree. Buttons and EditTexts are TextViews, so their labels print too.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printText(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
