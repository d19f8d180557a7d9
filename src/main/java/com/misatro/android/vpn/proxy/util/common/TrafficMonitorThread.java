/*
 * Every 500 ms, copies LWVPNThread's byte counters into TrafficMonitor's totals, less the values
 * they had when this thread was made, until stopThread.
 */
package com.misatro.android.vpn.proxy.util.common;

import com.misatro.android.vpn.proxy.model.TrafficMonitor;

/**
 * Keeps TrafficMonitor's totals at the bytes the tunnel carried since this thread was made.
 */
public class TrafficMonitorThread extends Thread {
    /**
     * For example, if sent is 5000 when this thread is made and 8000 later, txTotal becomes 3000.
     */
    private final long sentStart = LWVPNThread.sent.get();
    private final long receivedStart = LWVPNThread.received.get();
    private volatile boolean running = true;

    @Override
    public void run() {
        while (running) {
            TrafficMonitor.txTotal = LWVPNThread.sent.get() - sentStart;
            TrafficMonitor.rxTotal = LWVPNThread.received.get() - receivedStart;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void stopThread() {
        running = false;
        // The interrupt wakes the 500 ms sleep, so run returns at once instead of finishing the
        // sleep.
        interrupt();
    }
}
