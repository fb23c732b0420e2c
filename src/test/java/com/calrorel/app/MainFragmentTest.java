/*
 * Robolectric tests of the home page. Each test starts MainActivity with notification access
 * granted and gets MainFragment through MainActivityTest.page. The tests check what the start
 * button changes, the no-app and muted-ringer alerts, and the ads. Delays are driven with idleFor
 * on the paused main looper, so timings such as the ten-second interstitial are exact.
 */
package com.calrorel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.ads.AdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private static MainActivity startHome() throws Exception {
        MainActivityTest.setNotificationAccess(true);
        return (MainActivity) StartApp.start().get();
    }

    @Test
    public void startAndStopSwitchViewsAndStoredFlagAndWarnWhenNoAppIsEnabled() throws Exception {
        MainActivity activity = startHome();
        MainFragment home = MainActivityTest.page(activity, MainFragment.class);

        // Starting sets both the static running flag and the stored flag; with no app enabled yet,
        // the no-apps warning shows.
        home.startFab.performClick();
        idle();
        assertTrue(notificationService.running);
        assertTrue(new SettingsData(activity).isServiceEnabled());
        assertEquals(activity.getString(R.string.service_started_message), home.messageHeading.getText().toString());
        assertEquals(R.drawable.ic_face_great, shadowOf(home.avatar.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.colorAccent), activity.toolbarTitle.getCurrentTextColor());
        assertEquals(View.VISIBLE, home.alertTextView.getVisibility());
        assertEquals(activity.getString(R.string.no_apps_selected_warning), home.alertTextView.getText().toString());

        // Tapping the warning switches to the apps page at index 0, after which the warning is
        // hidden.
        home.alertTextView.performClick();
        idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals(View.GONE, home.alertTextView.getVisibility());

        // A second tap stops the service and restores the not-running message, the fine face and
        // the colorPrimaryDark title.
        home.startFab.performClick();
        idle();
        assertFalse(notificationService.running);
        assertFalse(new SettingsData(activity).isServiceEnabled());
        assertEquals(activity.getString(R.string.service_not_running), home.messageHeading.getText().toString());
        assertEquals(R.drawable.ic_face_fine, shadowOf(home.avatar.getDrawable()).getCreatedFromResId());
        assertEquals(activity.getResources().getColor(R.color.colorPrimaryDark), activity.toolbarTitle.getCurrentTextColor());
    }

    @Test
    public void alertsFollowTheVolumeTheAppsPageAndAnEnabledApp() throws Exception {
        AudioManager audioManager = (AudioManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.AUDIO_SERVICE);
        // A ring volume of 0 before start already shows the mute alert.
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        MainActivity activity = startHome();
        MainFragment home = MainActivityTest.page(activity, MainFragment.class);
        assertEquals(View.VISIBLE, home.alertAudioMute.getVisibility());

        audioManager.setStreamVolume(AudioManager.STREAM_RING, 4, 0);
        // The alert changes only after a change is notified on Settings.System.CONTENT_URI, so the
        // fragment is expected to observe that URI rather than poll the volume.
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertEquals(View.GONE, home.alertAudioMute.getVisibility());
        audioManager.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertEquals(View.VISIBLE, home.alertAudioMute.getVisibility());

        // allUnChecked false hides the warning; the same broadcast without the extra shows it
        // again, so a missing extra counts as true.
        activity.sendBroadcast(new Intent("allAppsDisabled").putExtra("allUnChecked", false));
        idle();
        assertEquals(View.GONE, home.alertTextView.getVisibility());
        activity.sendBroadcast(new Intent("allAppsDisabled"));
        idle();
        assertEquals(View.VISIBLE, home.alertTextView.getVisibility());

        // Enabling the app's own package and then starting hides the warning, so the check also
        // runs on start.
        new IsEnabledChecker(activity).changeSetting(activity.getPackageName(), true);
        home.startFab.performClick();
        idle();
        assertEquals(View.GONE, home.alertTextView.getVisibility());
    }

    @Test
    public void bannerShowsAndInterstitialFollowsUserStartAndStop() throws Exception {
        MainActivity activity = startHome();
        MainFragment home = MainActivityTest.page(activity, MainFragment.class);
        assertEquals(View.VISIBLE, activity.adView.getVisibility());
        assertTrue(home.mInterstitialAd.isLoaded());

        // After a start and 11 s, stopping finds the interstitial not loaded, and after one idle
        // it is loaded again.
        home.startFab.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        home.startFab.performClick();
        assertFalse(home.mInterstitialAd.isLoaded());
        idle();
        assertTrue(home.mInterstitialAd.isLoaded());

        // A one-element array lets the anonymous listener change a count declared in the enclosing
        // method, whose captured locals must be effectively final.
        final int[] opened = {0};
        home.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                opened[0]++;
            }
        });
        home.startFab.performClick();
        // No open by 9.9 s and one by 10.1 s after the tap: the interstitial shows about 10 s
        // after a start.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(9900));
        assertEquals(0, opened[0]);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(1, opened[0]);
    }

    @Test
    public void recreatedHomeShowsTheStoredStateWithoutAnAd() throws Exception {
        MainActivityTest.setNotificationAccess(true);
        ActivityController<? extends android.app.Activity> controller = StartApp.start();
        MainActivityTest.page((MainActivity) controller.get(), MainFragment.class).startFab.performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));

        // Exactly one observer after recreate means the old instance's observer on that URI was
        // unregistered.
        controller.recreate();
        idle();
        assertEquals(1, shadowOf(controller.get().getContentResolver())
                .getContentObservers(Settings.System.CONTENT_URI).size());
        MainFragment home = MainActivityTest.page((MainActivity) controller.get(), MainFragment.class);
        assertEquals(home.getString(R.string.service_started_message), home.messageHeading.getText().toString());
        final int[] opened = {0};
        home.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                opened[0]++;
            }
        });
        // Restoring the started state does not schedule the timed interstitial that a start tap
        // does.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(0, opened[0]);
    }
}
