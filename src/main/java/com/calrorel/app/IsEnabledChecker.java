/*
 * Stores an on/off flag for each package in a private SharedPreferences file, with the package
 * name as the key and the SettingsData default used for packages that have no stored value. On top
 * of that it offers checks over whole lists and a test of whether a package's first signing
 * certificate equals that of the "android" package.
 */
package com.calrorel.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

public class IsEnabledChecker {

    Context context;
    private String SP_SETTINGS = "sp_location";

    public IsEnabledChecker(Context context) {
        this.context = context;
    }

    public boolean checkIfEnabled(String pname) {
        SharedPreferences sPreferences = context.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE);
        // A package with no stored entry takes SettingsData.isEnableAllApps(), so changing that
        // default affects every unset package.
        boolean isEnabled = sPreferences.getBoolean(pname, new SettingsData(context).isEnableAllApps());
        return isEnabled;
    }

    public void changeSetting(String pname, Boolean setting) {
        SharedPreferences sPreferences = context.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPreferences.edit();
        editor.putBoolean(pname, setting);
        editor.apply();
    }

    public boolean toggle(String pname) {
        SharedPreferences sPreferences = context.getSharedPreferences(SP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sPreferences.edit();
        // The new value is the opposite of checkIfEnabled, so an unset package flips its default,
        // and the result is then stored explicitly.
        boolean isEnabled = !checkIfEnabled(pname);
        editor.putBoolean(pname, isEnabled);
        editor.apply();
        return isEnabled;
    }

    public boolean isAllAppsEnabled(List<PInfo> apps) {
        int enabledCount = 0;
        for (int i = 0; i < apps.size(); i++) {
            if (checkIfEnabled(apps.get(i).getPname()))
                enabledCount++;
        }

        // An empty list gives true here, and isAllAppsDisabled gives true for it as well.
        if (enabledCount == apps.size())
            return true;
        else
            return false;
    }

    public boolean isAllAppsDisabled(List<PInfo> apps) {
        int disabledCount = 0;
        for (int i = 0; i < apps.size(); i++) {
            if (!checkIfEnabled(apps.get(i).getPname()))
                disabledCount++;
        }

        if (disabledCount == apps.size())
            return true;
        else
            return false;
    }

    public boolean isSystemApp(String pname) {
        try {
            PackageManager pm = context.getPackageManager();
            // Only the first certificate of each package is compared; a package that is not found
            // throws NameNotFoundException, which returns false.
            PackageInfo info = pm.getPackageInfo(pname, PackageManager.GET_SIGNATURES);
            PackageInfo sys = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
            return (info != null && info.signatures != null
                    && sys.signatures[0].equals(info.signatures[0]));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        } catch (NullPointerException npe) {
            // A NullPointerException, for example from a null context, is logged and the package
            // is treated as not a system app.
            Log.e("Voice Bar", "error(guess context): " + npe);
        }
        return false;
    }

}
