/*
 * Adapts a FileOutputStream to the PacketFlow interface by writing each packet it is given in one
 * call; an IOException is swallowed and that packet is lost.
 */
package com.misatro.android.vpn.proxy.service;

import java.io.FileOutputStream;
import java.io.IOException;

import v2ray.PacketFlow;

public class MyPackFlow implements PacketFlow {
    private FileOutputStream flowOutputStream;

    public MyPackFlow(FileOutputStream flowOutputStream) {
        this.flowOutputStream = flowOutputStream;
    }

    /**
     * 把处理好的数据包写回虚拟网卡
     */
    @Override
    public void writePacket(byte[] bytes) {
        try {
            this.flowOutputStream.write(bytes);
        } catch (IOException e) {
            // doNothing
        }
    }
}
