/*
 * Carries a tunnel start request across the service boundary as a Parcelable. HomeActivity builds
 * it from the generated v2ray config and the saved package list, and passes it to bgService.start.
 * Both strings are written and read back in one fixed order, config first and then accelApp.
 */
package com.misatro.android.vpn.proxy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the service needs to start the tunnel: the v2ray config and the comma-joined packages to
 * route ("" routes the whole device).
 */
public class LWProfile implements Parcelable {
    private final String config;
    private final String accelApp;

    public LWProfile(String config, String accelApp) {
        this.config = config;
        this.accelApp = accelApp;
    }

    public String getConfig() {
        return config;
    }

    public String getAccelApp() {
        return accelApp;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match createFromParcel, which reads config first; changing either side
        // alone would swap the two fields.
        dest.writeString(config);
        dest.writeString(accelApp);
    }

    public static final Creator<LWProfile> CREATOR = new Creator<LWProfile>() {
        @Override
        public LWProfile createFromParcel(Parcel in) {
            return new LWProfile(in.readString(), in.readString());
        }

        @Override
        public LWProfile[] newArray(int size) {
            return new LWProfile[size];
        }
    };
}
