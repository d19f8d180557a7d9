package com.misatro.android.vpn.proxy.ui;

/**
 * The launcher activity; the splash flow is SuperSplash's.
 */
public class SplashActivity extends SuperSplash {
}
