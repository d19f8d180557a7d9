package com.misatro.android.vpn.proxy.util.common;

import com.misatro.android.vpn.proxy.AppLoader;

/**
 * Runs posted work on the main thread after a delay.
 */
public class DispatchQueue {

    /**
     * The name is not used; it only tells queues apart where they are declared.
     */
    public DispatchQueue(String name) {
    }

    public void postMainRunnable(Runnable runnable, long delayMs) {
        AppLoader.applicationHandler.postDelayed(runnable, delayMs);
    }
}
