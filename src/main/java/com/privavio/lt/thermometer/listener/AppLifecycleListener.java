/*
 * Tracks activity lifecycle events to broadcast when the whole app moves between foreground and
 * background. A counter goes up on each resume and down on each pause, and a flag records whether
 * a real stop has followed the last pause. A stop that finds the counter at zero sends a
 * background broadcast. A resume that finds the counter at zero after such a stop sends a
 * foreground broadcast. Both broadcasts use BROADCAST_IN_FOREGROUND with a boolean "inForeground"
 * extra.
 */
package com.privavio.lt.thermometer.listener;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AppLifecycleListener implements Application.ActivityLifecycleCallbacks {

    private final String TAG = "CC_AppLifecycleListener";

    /**
     * Count of activities between resume and pause. The public setter lets other code overwrite
     * it, which shifts when the zero checks fire.
     */
    private int activeActivities = 0;

    /**
     * Set by a stop that is not a configuration change and cleared by every pause. It starts
     * false, so the first resume after launch sends no foreground broadcast.
     */
    private boolean isStop = false;

    public static final String BROADCAST_IN_FOREGROUND = "broadcast_in_foreground";

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activeActivities == 0 && isStop) {
            Log.d(TAG, "应用从后台回到前台");
            sendForegroundBroadcast(activity, true);
        }

        activeActivities++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        activeActivities--;
        // Clearing here means a pause followed at once by a resume, with no stop between them,
        // counts as staying in the foreground.
        isStop = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop for a configuration change, such as a rotation, is no trip to the background.
        if (activity.isChangingConfigurations()) {
            return;
        }
        isStop = true;
        // 当所有活动的 Activity 都已经停止，表示应用进入后台
        if (activeActivities == 0) {
            sendForegroundBroadcast(activity, false);
            Log.d(TAG, "应用进入后台");
        }
    }

    private void sendForegroundBroadcast(Activity activity, boolean isForeground) {
        Intent intent = new Intent(BROADCAST_IN_FOREGROUND);
        intent.putExtra("inForeground", isForeground);
        activity.sendBroadcast(intent);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public int getActiveActivities() {
        return activeActivities;
    }

    public void setActiveActivities(int activeActivities) {
        this.activeActivities = activeActivities;
    }
}
