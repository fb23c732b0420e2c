/*
 * Robolectric tests of notificationService, the listener that reads notifications aloud and takes
 * spoken answers. @Before installs and enables Mail and Chat and turns the service setting on.
 * startService creates and connects a service, post adds an active notification through the shadow
 * and delivers its callback, and answer feeds recognizer results. Assertions read the last text
 * given to the TTS shadow, or call loadSettings, which returns whether speaking is allowed right
 * now. @After restores the default time zone that setLocalTime changes.
 */
package com.calrorel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;
import android.speech.SpeechRecognizer;
import android.speech.tts.Voice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SettingsData settingsData = new SettingsData(context);
    private final TimeZone timeZone = TimeZone.getDefault();
    private notificationService service;

    @Before
    public void installEnabledApps() {
        for (String[] app : new String[][]{{"com.example.mail", "Mail"}, {"com.example.chat", "Chat"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            shadowOf(context.getPackageManager()).installPackage(info);
            // Each package is enabled individually, so announcements do not depend on the
            // enable-all flag.
            new IsEnabledChecker(context).changeSetting(app[0], true);
        }
        settingsData.setEnableService(true);
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    private void startService() {
        service = Robolectric.buildService(notificationService.class).create().get();
        service.onListenerConnected();
    }

    private static Notification notification(String title, String text) {
        return new Notification.Builder(RuntimeEnvironment.getApplication()).setContentTitle(title).setContentText(text).build();
    }

    /**
     * onNotificationPosted receives the StatusBarNotification that the service itself reports as
     * active, matched by the shadow's key, and the idle lets queued speech run. Returns null if no
     * active notification has that key.
     */
    private StatusBarNotification post(String pname, int id, Notification notification) {
        String key = shadowOf(service).addActiveNotification(pname, id, notification);
        for (StatusBarNotification sbn : service.getActiveNotifications())
            if (sbn.getKey().equals(key)) {
                service.onNotificationPosted(sbn);
                shadowOf(getMainLooper()).idle();
                return sbn;
            }
        return null;
    }

    private String lastSpoken() {
        return shadowOf(service.tts).getLastSpokenText();
    }

    /**
     * The words become the recognizer's candidate list under RESULTS_RECOGNITION, and
     * triggerOnResults hands them to the service's listener.
     */
    private void answer(String... words) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(service.speechRecognizer).triggerOnResults(results);
        shadowOf(getMainLooper()).idle();
    }

    /** Shifts the default time zone so that the local time is now about hour:00. */
    private static void setLocalTime(int hour) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int now = (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE)) * 60000;
        // now is the UTC time of day in ms, with seconds dropped. offset brings it to hour:00
        // modulo a day, and offsets over 12 h are taken as negative so they stay within ±12 h.
        // Example: UTC 20:15 with hour 2 gives 7,200,000 − 72,900,000 = −65,700,000; floorMod
        // gives 20,700,000 (5 h 45 min), which is kept because it is at most 43,200,000, so local
        // time becomes 02:00.
        int offset = Math.floorMod(hour * 3600000 - now, 86400000);
        TimeZone.setDefault(new SimpleTimeZone(offset > 43200000 ? offset - 86400000 : offset, "local"));
    }

    @Test
    public void announcesReadsOnYesAndDismissesOnClear() {
        startService();
        // Chat's notification is only added, not posted, so it appears in the announcement as one
        // other active notification.
        shadowOf(service).addActiveNotification("com.example.chat", 2, notification("Ann", "Hi"));
        post("com.example.mail", 1, notification("Lunch", "At noon"));
        assertEquals("You have a new notification from Mail. And other 1 active notifications from Chat. Do you want to hear?",
                lastSpoken());
        // isPaused is set once the question has been asked.
        assertTrue(service.isPaused);

        // yes reads every active notification, here Chat before Mail, and ends with the hint to
        // say Clear; clear then dismisses them all.
        answer("yes");
        assertTrue(lastSpoken().contains("Notification from Chat: Ann: Hi."));
        assertTrue(lastSpoken().contains("And from Mail: Lunch: At noon."));
        assertTrue(lastSpoken().endsWith("Say 'Clear' to dismiss notifications"));

        answer("clear");
        assertEquals("Cleared", lastSpoken());
        assertEquals(0, service.getActiveNotifications().length);
    }

    @Test
    public void otherAnswersSayOkayAndPauseEndsAfterTenSeconds() {
        startService();
        post("com.example.mail", 1, notification("Lunch", "At noon"));
        answer("no");
        assertEquals("Okay!", lastSpoken());

        // During the pause after an answer a new post is not spoken; once 10 s have passed, the
        // next post is announced again.
        shadowOf(service.tts).clearLastSpokenText();
        post("com.example.chat", 2, notification("Ann", "Hi"));
        assertNull(lastSpoken());
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        post("com.example.chat", 3, notification("Ann", "Again"));
        assertTrue(lastSpoken().startsWith("You have a new notification from Chat."));
    }

    @Test
    public void unreadableOrDisabledOrStoppedNotificationsAreNotAnnounced() {
        startService();
        new IsEnabledChecker(context).changeSetting("com.example.chat", false);
        post("com.example.chat", 1, notification("Ann", "Hi"));
        // Notifications from the disabled Chat are skipped, as are one with neither title nor text
        // and one with a progress bar.
        post("com.example.mail", 2, new Notification.Builder(context).build());
        post("com.example.mail", 3, new Notification.Builder(context).setContentTitle("Upload")
                .setProgress(100, 40, false).build());
        assertNull(lastSpoken());

        // running is static, so setting it here affects every service instance.
        notificationService.running = false;
        post("com.example.mail", 4, notification("Lunch", "At noon"));
        assertNull(lastSpoken());
    }

    @Test
    public void notificationContentIsTitleAndTextElseTicker() {
        startService();
        StatusBarNotification full = post("com.example.mail", 1, notification("Lunch", "At noon"));
        // Content is the title and text joined by a colon and space; a notification that has only
        // a ticker yields the ticker text.
        assertEquals("Lunch: At noon", service.getNotificationContent(full));
        StatusBarNotification ticker = post("com.example.mail", 2, new Notification.Builder(context)
                .setTicker("New mail").build());
        assertEquals("New mail", service.getNotificationContent(ticker));
    }

    @Test
    public void screenStateSettingDecidesWhetherToSpeak() {
        startService();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // In screen-on mode speech is allowed only while the device is interactive, and in
        // screen-off mode only while it is not.
        settingsData.setServiceEnableSpecialState(SettingsData.SP_Enable_ScreenOn);
        shadowOf(powerManager).setIsInteractive(false);
        assertFalse(service.loadSettings());
        shadowOf(powerManager).setIsInteractive(true);
        assertTrue(service.loadSettings());
        settingsData.setServiceEnableSpecialState(SettingsData.SP_Enable_ScreenOff);
        assertFalse(service.loadSettings());
        shadowOf(powerManager).setIsInteractive(false);
        assertTrue(service.loadSettings());
    }

    @Test
    public void silentHoursStopSpeechInsideTheRangeAlsoOverMidnight() {
        startService();
        // At about 02:00 local time, 1:0–3:0 contains it, 3:0–5:0 does not, 22:0–6:0 wraps past
        // midnight and contains it, and 23:0–1:30 ends before it; at 23:00 that last range
        // applies.
        setLocalTime(2);
        settingsData.setSilentHours("1:0", "3:0");
        assertFalse(service.loadSettings());
        settingsData.setSilentHours("3:0", "5:0");
        assertTrue(service.loadSettings());
        settingsData.setSilentHours("22:0", "6:0");
        assertFalse(service.loadSettings());
        settingsData.setSilentHours("23:0", "1:30");
        assertTrue(service.loadSettings());
        setLocalTime(23);
        assertFalse(service.loadSettings());
        settingsData.disableSilentHours();
        assertTrue(service.loadSettings());
    }

    @Test
    public void chosenStreamAndVoiceAreApplied() {
        // Voice and stream are stored before startService, and the first post makes the service
        // speak with them.
        ShadowTextToSpeech.addVoice(new Voice("en-us-local", Locale.US, Voice.QUALITY_NORMAL,
                Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
        settingsData.setVoice("en-us-local", "English (US)");
        settingsData.setAudioStream(AudioManager.STREAM_ALARM);
        startService();
        post("com.example.mail", 1, notification("Lunch", "At noon"));
        assertEquals("en-us-local", shadowOf(service.tts).getCurrentVoice().getName());
        // The TTS audio attributes sit in the private mParams bundle, read here by reflection; the
        // check is on the attributes' volume control stream.
        Bundle params = ReflectionHelpers.getField(service.tts, "mParams");
        assertEquals(AudioManager.STREAM_ALARM, ((AudioAttributes) params.getParcelable("audioAttributes")).getVolumeControlStream());
    }

    @Test
    public void listenerConnectionSetsNotificationAccess() {
        startService();
        assertTrue(notificationService.isNotificationAccessEnabled);
        service.onListenerDisconnected();
        assertFalse(notificationService.isNotificationAccessEnabled);
    }

    @Test
    public void stopBroadcastStopsAnnouncing() {
        startService();
        assertTrue(notificationService.running);
        // The com.android.serviceState broadcast with stop set to true clears running, and a later
        // post stays silent.
        context.sendBroadcast(new Intent("com.android.serviceState").putExtra("stop", true));
        shadowOf(getMainLooper()).idle();
        assertFalse(notificationService.running);
        post("com.example.mail", 1, notification("Lunch", "At noon"));
        assertNull(lastSpoken());
    }
}
