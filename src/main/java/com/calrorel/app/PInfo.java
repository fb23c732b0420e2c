/*
 * Holds one installed package for the apps list: its label, package name, version name and code,
 * icon and a notification flag, all set once by the constructor; getters expose only the label,
 * package name and icon.
 */
package com.calrorel.app;

import android.graphics.drawable.Drawable;

/**
 * One installed package as the apps page lists it.
 */
public class PInfo {

    String appname;
    String pname;
    String versionName;
    int versionCode;
    Drawable icon;
    /**
     * Boxed Boolean, so besides true and false it can also hold null.
     */
    Boolean isNotificationEnabled;

    public PInfo(String appname, String pname, String versionName, int versionCode, Drawable icon, Boolean isNotificationEnabled) {
        this.appname = appname;
        this.pname = pname;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.icon = icon;
        this.isNotificationEnabled = isNotificationEnabled;
    }

    public String getAppName() {
        return appname;
    }

    public String getPname() {
        return pname;
    }

    public Drawable getIcon() {
        return icon;
    }
}
