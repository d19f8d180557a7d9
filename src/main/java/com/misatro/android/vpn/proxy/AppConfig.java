package com.misatro.android.vpn.proxy;

import com.misatro.android.vpn.proxy.model.ParentLineModel;

/**
 * State kept for this run of the app.
 */
public class AppConfig {
    /**
     * The line group chosen in LineActivity, null until one is chosen.
     */
    public static ParentLineModel selectLine;
}
