package com.misatro.android.vpn.proxy;

interface ILWCallback {
    void stateChanged(int state, String profileName);

    void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal);
}
