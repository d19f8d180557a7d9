package com.misatro.android.vpn.proxy.util.common;

import android.os.ParcelFileDescriptor;

import com.misatro.android.vpn.proxy.service.LWVpnService;
import com.misatro.android.vpn.proxy.service.MyPackFlow;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import v2ray.Instance;

/**
 * Runs the v2ray core on the tunnel: packets read from the tunnel go to the core, and the core
 * writes its packets back through a MyPackFlow on the tunnel. Reports 1 while starting, 2 once the
 * core runs and 4 when the thread ends.
 */
public class LWVPNThread extends Thread {
    /**
     * Bytes read from the tunnel and written back to it, for TrafficMonitorThread.
     */
    static final AtomicLong sent = new AtomicLong();
    static final AtomicLong received = new AtomicLong();

    private final LWVpnService service;
    private final ParcelFileDescriptor tunFd;
    private volatile Instance instance;
    private final String config;
    private volatile boolean running = true;

    public LWVPNThread(LWVpnService service, ParcelFileDescriptor tunFd, Instance instance, String config) {
        this.service = service;
        this.tunFd = tunFd;
        this.instance = instance;
        this.config = config;
    }

    @Override
    public void run() {
        service.changeState(1);
        try {
            if (instance == null) {
                instance = new Instance();
                service.v2rayInstance = instance;
            }
            FileOutputStream out = new FileOutputStream(tunFd.getFileDescriptor()) {
                @Override
                public void write(byte[] b) throws IOException {
                    super.write(b);
                    received.addAndGet(b.length);
                }
            };
            instance.start(config, new MyPackFlow(out));
            service.changeState(2);
            FileInputStream in = new FileInputStream(tunFd.getFileDescriptor());
            byte[] buffer = new byte[1500];
            while (running) {
                int length = in.read(buffer);
                if (length > 0) {
                    sent.addAndGet(length);
                    instance.inputPacket(Arrays.copyOf(buffer, length));
                } else {
                    Thread.sleep(10);
                }
            }
        } catch (Exception e) {
            // A closed tunnel or a refused config ends the thread.
            e.printStackTrace();
        }
        service.changeState(4);
    }

    /**
     * Stops the core and closes the tunnel; the thread then ends and reports 4.
     */
    public void stopThread() {
        running = false;
        if (instance != null) {
            instance.stop();
        }
        try {
            if (tunFd != null) {
                tunFd.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
