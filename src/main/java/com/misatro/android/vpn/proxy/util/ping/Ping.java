package com.misatro.android.vpn.proxy.util.ping;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Times one reachability check of an address, on the calling thread, and reports it to the
 * listener. index is the attempt, always 0.
 */
public class Ping implements Runnable {
    private static final int TIMEOUT_MS = 1000;
    private final InetAddress address;
    private final PingListener listener;

    public Ping(InetAddress address, PingListener listener) {
        this.address = address;
        this.listener = listener;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        try {
            if (address.isReachable(TIMEOUT_MS)) {
                listener.onPing(System.currentTimeMillis() - start, 0);
            } else {
                listener.onPingException(new IOException(address.getHostAddress() + " did not answer"), 0);
            }
        } catch (IOException e) {
            listener.onPingException(e, 0);
        }
    }

    public interface PingListener {
        void onPing(long timeTaken, int index);

        void onPingException(Exception e, int index);
    }
}
