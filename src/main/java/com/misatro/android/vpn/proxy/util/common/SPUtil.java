package com.misatro.android.vpn.proxy.util.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.misatro.android.vpn.proxy.AppLoader;

/**
 * The app's settings, in the SharedPreferences file "config". Writes are committed at once, so a
 * value written on a worker thread is there when read right after.
 */
public class SPUtil {

    private static SharedPreferences sp() {
        return AppLoader.applicationContext.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return sp().getString(key, def);
    }

    public static String getString(String key) {
        return getString(key, "");
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }
}
