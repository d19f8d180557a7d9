package com.misatro.android.vpn.proxy;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

/**
 * The application: gives the rest of the app its context and a handler on the main looper.
 */
public class AppLoader extends Application {
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(getMainLooper());
    }
}
