package com.misatro.android.vpn.proxy.model;

/**
 * Traffic counters of the tunnel: totals in bytes since the start, rates in bytes per second.
 */
public class TrafficMonitor {
    public static long txRate = 0;
    public static long rxRate = 0;
    public static long txTotal = 0;
    public static long rxTotal = 0;

    private static long txLast = 0;
    private static long rxLast = 0;
    private static long timestamp = System.currentTimeMillis();

    /**
     * Works the rates out from the totals since the last call. Returns whether a rate or a total
     * changed since then.
     */
    public static synchronized boolean updateRate() {
        long now = System.currentTimeMillis();
        long delta = Math.max(now - timestamp, 1);
        long tx = (txTotal - txLast) * 1000 / delta;
        long rx = (rxTotal - rxLast) * 1000 / delta;
        boolean changed = tx != txRate || rx != rxRate || txTotal != txLast || rxTotal != rxLast;
        txRate = tx;
        rxRate = rx;
        txLast = txTotal;
        rxLast = rxTotal;
        timestamp = now;
        return changed;
    }

    public static synchronized void reset() {
        txRate = 0;
        rxRate = 0;
        txTotal = 0;
        rxTotal = 0;
        txLast = 0;
        rxLast = 0;
        timestamp = System.currentTimeMillis();
    }
}
