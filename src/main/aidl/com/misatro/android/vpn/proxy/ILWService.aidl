package com.misatro.android.vpn.proxy;

import com.misatro.android.vpn.proxy.ILWCallback;
import com.misatro.android.vpn.proxy.LWProfile;

interface ILWService {
    int getState();

    void start(in LWProfile profile);

    void stop();

    void registerCallback(ILWCallback callback);

    void unregisterCallback(ILWCallback callback);
}
