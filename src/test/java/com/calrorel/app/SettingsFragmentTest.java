/*
 * Robolectric tests of the settings page. openSettings starts MainActivity with access granted,
 * taps the settings tab and returns SettingsFragment. Each test acts through views and dialogs and
 * checks both what SettingsData stores and what the page shows. chooseInList and pickTime drive
 * the most recent dialog, so each must follow the click that opened it and an idle.
 */
package com.calrorel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private final SettingsData settingsData = new SettingsData(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    private SettingsFragment openSettings() throws Exception {
        MainActivityTest.setNotificationAccess(true);
        activity = (MainActivity) StartApp.start().get();
        activity.findViewById(R.id.nav_settings).performClick();
        shadowOf(getMainLooper()).idle();
        return MainActivityTest.page(activity, SettingsFragment.class);
    }

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static void chooseInList(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicks the list row with no view, using the position as both the position and the id.
        dialog.getListView().performItemClick(null, position, position);
        idle();
    }

    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Every time picker is expected in 24-hour mode; updateTime followed by the positive
        // button hands the hour and minute to the dialog's listener.
        assertTrue(shadowOf(dialog).getIs24HourView());
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void voiceChooserListsTheEngineVoicesAndSavesTheChoice() throws Exception {
        ShadowTextToSpeech.addVoice(new Voice("en-us-local", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
        SettingsFragment settings = openSettings();
        // With no stored voice, the page shows the default label.
        assertEquals(activity.getString(R.string.settings_current_default), settings.voiceChangerCurrent.getText().toString());

        settings.voiceChanger.performClick();
        // The test fires onInit itself on the chooser's engine, and the list is built only after
        // SUCCESS.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        // Voices are shown as language and country from their locale, here Locale.US as English
        // (US), and the engine is shut down once the list is built.
        assertEquals("English (US)", settings.arrayAdapter.getItem(0));
        assertTrue(shadowOf(settings.tts).isShutdown());
        chooseInList(0);
        assertEquals("en-us-local", settingsData.getVoice());
        assertEquals("English (US)", settingsData.getDisplayVoice());
        assertEquals("English (US)", settings.voiceChangerCurrent.getText().toString());
    }

    @Test
    public void voiceNotInstalledIsMarkedAsNeedingInternet() throws Exception {
        // A network voice flagged as not installed gets (Requires Internet) after its name.
        ShadowTextToSpeech.addVoice(new Voice("de-de-network", Locale.GERMANY, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, true, Collections.singleton(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)));
        SettingsFragment settings = openSettings();
        settings.voiceChanger.performClick();
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("German (DE) (Requires Internet)", settings.arrayAdapter.getItem(0));
    }

    @Test
    public void failedSpeechEngineShowsNoVoiceList() throws Exception {
        SettingsFragment settings = openSettings();
        settings.voiceChanger.performClick();
        // On ERROR no list dialog appears, but the engine is still shut down.
        shadowOf(settings.tts).getOnInitListener().onInit(TextToSpeech.ERROR);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(settings.tts).isShutdown());
    }

    @Test
    public void silentHoursAskStartThenEndAndCancellingSavesNothing() throws Exception {
        SettingsFragment settings = openSettings();
        // Turning the switch on asks first for the start time and then for the end time.
        settings.silentHoursSwitch.performClick();
        idle();
        pickTime(22, 30);
        pickTime(6, 0);
        assertTrue(settingsData.isSilentHoursEnabled());
        assertEquals("22:30", settingsData.getSilentHoursStart());
        // Times are stored as hour:minute without zero padding, so 6:00 becomes 6:0, and the end
        // label is prefixed with " - ".
        assertEquals("6:0", settingsData.getSilentHoursEnd());
        assertEquals(" - 6:0", settings.silentHoursEnd.getText().toString());

        // Turning the switch off clears the enabled flag and the start label.
        settings.silentHoursSwitch.performClick();
        assertFalse(settingsData.isSilentHoursEnabled());
        assertEquals("", settings.silentHoursStart.getText().toString());

        settings.silentHoursSwitch.performClick();
        idle();
        pickTime(1, 15);
        // Cancelling the end picker unchecks the switch and clears both labels, while the stored
        // start keeps 22:30; a start pick is therefore saved only together with an end.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertFalse(settings.silentHoursSwitch.isChecked());
        assertFalse(settingsData.isSilentHoursEnabled());
        assertEquals("22:30", settingsData.getSilentHoursStart());
        assertEquals("", settings.silentHoursStart.getText().toString());
        assertEquals("", settings.silentHoursEnd.getText().toString());
    }

    @Test
    public void volumeStreamDialogSavesRingerMediaOrAlarm() throws Exception {
        SettingsFragment settings = openSettings();
        assertEquals(activity.getString(R.string.ringer_volume), settings.audioStreamCurrent.getText().toString());
        int[] streams = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, AudioManager.STREAM_ALARM};
        String[] labels = {"Ringer Volume", "Media Volume", "Alarm Volume"};
        // Choices go 2, 1, 0, so each differs from the one before and the first differs from the
        // ringer default; indexes 0, 1 and 2 map to the ring, music and alarm streams.
        for (int which : new int[]{2, 1, 0}) {
            settings.audioStream.performClick();
            idle();
            chooseInList(which);
            assertEquals(streams[which], settingsData.getAudioStream());
            assertEquals(labels[which], settings.audioStreamCurrent.getText().toString());
        }
    }

    @Test
    public void whenToRunSavesTheCheckedChoice() throws Exception {
        SettingsFragment settings = openSettings();
        assertTrue(settings.allTime.isChecked());
        // Each run-mode choice is written as soon as it is clicked, with no separate save step.
        settings.screenOn.performClick();
        assertEquals(SettingsData.SP_Enable_ScreenOn, settingsData.getServiceEnableSpecialState());
        settings.screenOff.performClick();
        assertEquals(SettingsData.SP_Enable_ScreenOff, settingsData.getServiceEnableSpecialState());
        settings.allTime.performClick();
        assertEquals(SettingsData.SP_Enable_AllTime, settingsData.getServiceEnableSpecialState());
    }

    @Test
    public void privacyLinkOpensTheBrowser() throws Exception {
        SettingsFragment settings = openSettings();
        // The privacy row opens a VIEW intent with a fixed policy address.
        settings.getView().findViewById(R.id.privacy).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://privacy.example/policy", intent.getDataString());
    }

    @Test
    public void newPageShowsTheSavedSettingsWithoutWritingThem() throws Exception {
        // Values stored before the page opens are expected on its views.
        settingsData.setVoice("de-de-network", "German (DE)");
        settingsData.setSilentHours("22:30", "6:0");
        settingsData.setAudioStream(AudioManager.STREAM_ALARM);
        settingsData.setServiceEnableSpecialState(SettingsData.SP_Enable_ScreenOff);
        SettingsFragment settings = openSettings();
        assertEquals("German (DE)", settings.voiceChangerCurrent.getText().toString());
        assertTrue(settings.silentHoursSwitch.isChecked());
        assertEquals("22:30", settings.silentHoursStart.getText().toString());
        assertEquals("6:0", settings.silentHoursEnd.getText().toString());
        assertEquals(activity.getString(R.string.alarm_volume), settings.audioStreamCurrent.getText().toString());
        assertTrue(settings.screenOff.isChecked());
        // Opening the page leaves the stored run mode unchanged, and restoring the checked
        // silent-hours switch opens no time picker.
        assertEquals(SettingsData.SP_Enable_ScreenOff, settingsData.getServiceEnableSpecialState());
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }
}
