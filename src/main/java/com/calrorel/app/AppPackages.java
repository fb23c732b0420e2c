/*
 * Builds the list of installed packages as PInfo records, each holding its label, package name,
 * version, icon and the stored enabled flag read through IsEnabledChecker. While scanning, it also
 * sets SettingsData.allAppsChecked when every listed package is enabled.
 */
package com.calrorel.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class AppPackages {

    Context context;
    /**
     * Scratch fields overwritten on each loop pass, so after a call they still hold the last
     * listed package's values.
     */
    String appname = "";
    String pname = "";
    String versionName = "";
    int versionCode = 0;
    Drawable icon;
    Boolean isNotificationEnabled;

    public AppPackages(Context context) {
        this.context = context;
    }

    public ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
        ArrayList<PInfo> res = new ArrayList<PInfo>();
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        int enableCount = 0;
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // With getSysPackages false, packages that have no versionName are skipped.
            if ((!getSysPackages) && (p.versionName == null)) {
                continue;
            }
            appname = p.applicationInfo.loadLabel(context.getPackageManager()).toString();
            pname = p.packageName;
            versionName = p.versionName;
            versionCode = p.versionCode;
            icon = p.applicationInfo.loadIcon(context.getPackageManager());
            isNotificationEnabled = new IsEnabledChecker(context).checkIfEnabled(pname);

            if (isNotificationEnabled)
                enableCount++;

            res.add(new PInfo(appname, pname, versionName, versionCode, icon, isNotificationEnabled));
        }


        // An empty result also gives 0 == 0 and sets the flag; nothing here ever sets it back to
        // false.
        if (enableCount == res.size())
            SettingsData.allAppsChecked = true;

        return res;
    }


}
