/*
 * Keeps a static reference to the running application and, at process start, registers one
 * AppLifecycleListener for activity lifecycle callbacks with its active-activity count set to
 * zero.
 */
package com.privavio.lt.thermometer;

import android.app.Application;

import com.privavio.lt.thermometer.listener.AppLifecycleListener;

public class MyApplication extends Application {

    public static MyApplication myApplication;//全局上下文

    public static AppLifecycleListener appLifecycleListener;


    @Override
    public void onCreate() {
        super.onCreate();

        myApplication = this;

        appLifecycleListener = new AppLifecycleListener();

        appLifecycleListener.setActiveActivities(0);

        registerActivityLifecycleCallbacks(appLifecycleListener);
    }
}
