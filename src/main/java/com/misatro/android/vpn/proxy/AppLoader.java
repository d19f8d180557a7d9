package com.misatro.android.vpn.proxy;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import com.misatro.android.vpn.proxy.util.AppLanguage;
import com.misatro.android.vpn.proxy.util.common.SPUtil;

/**
 * The application: gives the rest of the app its context and a handler on the main looper, and
 * makes the saved language's texts current.
 */
public class AppLoader extends Application {
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(getMainLooper());
        // The saved language's texts from the package an earlier run left on disk, as the splash
        // applies them; the splash skips the download when the server is down.
        AppLanguage.getInstance().setLang(SPUtil.getString("key.language", "us").toLowerCase(), null);
    }
}
