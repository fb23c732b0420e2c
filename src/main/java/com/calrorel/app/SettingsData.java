/*
 * Wraps one private SharedPreferences file with typed getters and setters for the voice, silent
 * hours, audio stream, service schedule state, all-apps and service-enabled settings. Every
 * instance opens the same file, so a value written through one instance, such as the enabled flag
 * set by MainFragment, is read by new instances elsewhere, such as in MainActivity.
 */
package com.calrorel.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

public class SettingsData extends Application {

    SharedPreferences sharedPreferences;
    Context context;

    /**
     * Process-wide static flags; nothing in this class reads or writes them, and they start false.
     */
    public static boolean allAppsChecked;
    public static boolean allAppsUnChecked;

    public static String SP_Voice = "sp_voice";
    public static String SP_Display_Voice = "sp_disaplay";
    /**
     * Default returned by the string getters when a key was never written, so a caller can compare
     * against this constant to detect an unset value.
     */
    public static String SP_Undefined = "sp_undefined";
    public static String SP_Location = "sp_location";
    public static String SP_Enable_Service = "sp_enable_service";
    public static String SP_Enable_Service_Special_States = "sp_enable_service_special_states";
    /**
     * Values stored under SP_Enable_Service_Special_States; SP_Enable_AllTime (0) is what the
     * getter returns when nothing has been stored.
     */
    public static int SP_Enable_AllTime = 0;
    public static int SP_Enable_ScreenOn = 1;
    public static int SP_Enable_ScreenOff = 2;
    public static String SP_SilentHours_Enabled = "sp_silent_hours_enabled";
    public static String SP_Silent_Hours_Start = "sp_silent_hours_start";
    public static String SP_Silent_Hours_End = "sp_silent_hours_end";
    public static String SP_Audio_Stream = "sp_audio_stream";
    public static String SP_Enable_All_Apps = "sp+enable_all_apps";


    public SettingsData(Context context)
    {
       this.context = context;
        // The value of SP_Location names the preferences file, and MODE_PRIVATE keeps it readable
        // only by this app.
        sharedPreferences = context.getSharedPreferences(SP_Location,Context.MODE_PRIVATE);
    }

    // Setting voice properties
    public void setVoice(String text,String displayText)
    {
        sharedPreferences.edit().putString(SP_Voice,text).apply();
        // Each value is written by its own apply(), so the two are committed as separate
        // asynchronous edits.
        sharedPreferences.edit().putString(SP_Display_Voice,displayText).apply();
    }

    // getting voice properties
    public String getVoice()
    {
        return sharedPreferences.getString(SP_Voice,SP_Undefined);
    }

    public String getDisplayVoice()
    {
        return sharedPreferences.getString(SP_Display_Voice,SP_Undefined);
    }

    // Setting when all apps are enabled or disabled
    public void setIsEnableAllApps(boolean flag)
    {
        sharedPreferences.edit().putBoolean(SP_Enable_All_Apps,flag).apply();
    }



    // setting silent hrs;
    public void setSilentHours(String start, String end)
    {
        sharedPreferences.edit().putString(SP_Silent_Hours_Start,start).apply();
        sharedPreferences.edit().putString(SP_Silent_Hours_End,end).apply();
        // Saving times also turns silent hours on; disableSilentHours only clears this flag, so
        // the stored start and end stay readable afterwards.
        sharedPreferences.edit().putBoolean(SP_SilentHours_Enabled,true).apply();
    }

    public void disableSilentHours()
    {
        sharedPreferences.edit().putBoolean(SP_SilentHours_Enabled,false).apply();
    }

    // getting silent hours settings
    public String getSilentHoursStart()
    {
        return sharedPreferences.getString(SP_Silent_Hours_Start,SP_Undefined);
    }

    public String getSilentHoursEnd()
    {
        return sharedPreferences.getString(SP_Silent_Hours_End,SP_Undefined);
    }

    public boolean isSilentHoursEnabled()
    {
        return  sharedPreferences.getBoolean(SP_SilentHours_Enabled, false);
    }

    // setting audio stream
    public void setAudioStream(int stream)
    {
        sharedPreferences.edit().putInt(SP_Audio_Stream,stream).apply();
    }

    public int getAudioStream()
    {
        // STREAM_RING when no stream has been chosen, the same stream MainActivity assigns to the
        // volume keys.
        return sharedPreferences.getInt(SP_Audio_Stream, AudioManager.STREAM_RING);
    }

    // setting when service should run
    public void setServiceEnableSpecialState(int state)
    {
        sharedPreferences.edit().putInt(SP_Enable_Service_Special_States,state).apply();
    }

    // getting when service should run
    public int getServiceEnableSpecialState()
    {
        return sharedPreferences.getInt(SP_Enable_Service_Special_States, SP_Enable_AllTime);
    }

    public boolean isEnableAllApps()
    {
        return sharedPreferences.getBoolean(SP_Enable_All_Apps,false);
    }

    public void setEnableService(boolean flag)
    {
        sharedPreferences.edit().putBoolean(SP_Enable_Service,flag).apply();
    }

    public boolean isServiceEnabled()
    {
        // false until setEnableService is first called.
        return sharedPreferences.getBoolean(SP_Enable_Service,false);
    }

}
