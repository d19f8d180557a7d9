/*
 * Holds one installed app's label, package and icon for the picker, as built by Utils.getAppList;
 * after construction only selected can change.
 */
package com.misatro.android.vpn.proxy.model;

import android.graphics.drawable.Drawable;

/**
 * One installed app in the app picker. selected starts false.
 */
public class AppInfo {
    private String appName;
    private String packageName;
    private Drawable icon;
    /**
     * The constructor leaves this false, so every app from getAppList starts unselected until
     * setSelected is called.
     */
    private boolean selected;

    public AppInfo(String appName, String packageName, Drawable icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.icon = icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
