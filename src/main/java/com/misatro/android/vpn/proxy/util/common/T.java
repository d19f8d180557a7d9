/*
 * Shows toasts with the caller's context; these must be called on the main thread, unlike
 * Utils.toast, which posts to it.
 */
package com.misatro.android.vpn.proxy.util.common;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts, shown from the main thread.
 */
public class T {

    public static void showShort(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showLong(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
