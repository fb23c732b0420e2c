/*
 * Robolectric tests of MainActivity's tab and page navigation and its start-up permission flow,
 * plus two static helpers that the other test classes share. setNotificationAccess must run before
 * StartApp.start, because the tests expect the activity to decide on start whether to show the
 * notification access dialog. page then finds a hosted fragment by type.
 */
package com.calrorel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void setNotificationAccess(boolean granted) {
        // Builds a fresh service on each call. The connection callbacks set the static
        // isNotificationAccessEnabled flag, as NotificationServiceTest checks, so the state
        // outlives this instance.
        notificationService service = Robolectric.buildService(notificationService.class).create().get();
        if (granted)
            service.onListenerConnected();
        else
            service.onListenerDisconnected();
    }

    static <T> T page(MainActivity activity, Class<T> type) {
        // Returns the first fragment of that type in the support fragment manager, or null when
        // there is none.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(fragment))
                return type.cast(fragment);
        return null;
    }

    @Test
    public void opensOnHomeAndKeepsTabsAndPagesInStep() throws Exception {
        setNotificationAccess(true);
        MainActivity activity = (MainActivity) StartApp.start().get();
        // Home is pager index 1, between apps at 0 and settings at 2; the check-all box shows only
        // on the apps page, and search is hidden on settings.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(R.id.nav_home, activity.navigation.getSelectedItemId());
        assertEquals("Voice Bar", activity.toolbarTitle.getText().toString());
        assertEquals(View.GONE, activity.checkAllBox.getVisibility());

        activity.findViewById(R.id.nav_apps).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(0, activity.viewPager.getCurrentItem());
        assertEquals("Select Apps", activity.toolbarTitle.getText().toString());
        assertEquals(View.VISIBLE, activity.checkAllBox.getVisibility());
        assertEquals(View.VISIBLE, activity.searchBtn.getVisibility());

        activity.findViewById(R.id.nav_settings).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(2, activity.viewPager.getCurrentItem());
        assertEquals(View.GONE, activity.searchBtn.getVisibility());

        // Moving the pager also moves the bottom navigation, so tabs and pages stay in step both
        // ways.
        activity.viewPager.setCurrentItem(0);
        shadowOf(getMainLooper()).idle();
        assertEquals(R.id.nav_apps, activity.navigation.getSelectedItemId());
        assertEquals(View.VISIBLE, activity.checkAllBox.getVisibility());
    }

    @Test
    public void asksForNotificationAccessThenForTheMicrophone() throws Exception {
        setNotificationAccess(false);
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) StartApp.start();
        MainActivity activity = controller.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button opens the system notification listener settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        setNotificationAccess(true);
        // Once access is granted, a pause and resume is what makes the activity ask for
        // RECORD_AUDIO.
        controller.pause().resume();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // The denial is delivered by calling the callback directly with request code 1.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Now, you won't be able to use voice recognition.", ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        // assertSame proves that no new request was made on the next resume after a denial.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());

        setNotificationAccess(false);
        // With access missing again, the negative button on the access dialog finishes this second
        // activity.
        MainActivity second = (MainActivity) StartApp.start().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }
}
