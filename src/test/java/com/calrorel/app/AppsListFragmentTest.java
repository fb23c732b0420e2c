/*
 * Robolectric tests of the apps page and IsEnabledChecker. @Before registers four packages with
 * the shadow package manager: two share the signature given to package android, and two share
 * another. Each page test starts MainActivity through StartApp with notification access granted,
 * taps the apps tab and waits for the fragment's background loader. Only then does it read the
 * attached RecyclerView rows. The labels from shown and the rows from item feed the checks on
 * categories, border colours, the check-all icon, search and the home page alert.
 */
package com.calrorel.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mikhaellopez.circularimageview.CircularImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class AppsListFragmentTest {

    /**
     * Two distinct signatures: android and Settings get PLATFORM and the other two get DEVELOPER,
     * which is how systemAppsAreThoseSignedLikeAndroid expects system apps to be told apart.
     */
    private static final Signature PLATFORM = new Signature("0a0b0c");
    private static final Signature DEVELOPER = new Signature("0d0e0f");
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Labels come from nonLocalizedLabel, so the list shows that text without string resources;
     * each package gets exactly one signature.
     */
    private void install(String pname, String label, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = pname;
        info.versionName = "1.0";
        info.signatures = new Signature[]{signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pname;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Before
    public void installApps() {
        install("android", "Android System", PLATFORM);
        install("com.android.settings", "Settings", PLATFORM);
        install("com.example.mail", "Mail", DEVELOPER);
        install("com.example.calculator", "Calculator", DEVELOPER);
    }

    private AppsListFragment openAppsPage() throws Exception {
        // Granting access first keeps the start-up access dialog, which MainActivityTest
        // exercises, from opening over the activity.
        MainActivityTest.setNotificationAccess(true);
        activity = (MainActivity) StartApp.start().get();
        activity.findViewById(R.id.nav_apps).performClick();
        AppsListFragment apps = MainActivityTest.page(activity, AppsListFragment.class);
        awaitList(apps);
        return apps;
    }

    /**
     * Idles first so that a load queued by a click or text change starts and is stored in
     * recyclerViewLoader. It then blocks on get() for the background work and idles again, so the
     * result handed back to the main thread reaches the RecyclerView before the rows are read.
     */
    private static void awaitList(AppsListFragment apps) throws Exception {
        shadowOf(getMainLooper()).idle();
        AsyncTask<?, ?, ?> loader = apps.recyclerViewLoader;
        loader.get();
        shadowOf(getMainLooper()).idle();
    }

    private static Set<String> shown(AppsListFragment apps) {
        // Sees only rows attached as children, not every adapter item; the set makes comparisons
        // ignore order.
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < apps.recyclerView.getChildCount(); i++)
            labels.add(((TextView) apps.recyclerView.getChildAt(i).findViewById(R.id.name)).getText().toString());
        return labels;
    }

    private static Set<String> setOf(String... labels) {
        return new HashSet<>(Arrays.asList(labels));
    }

    /**
     * Returns the first attached row whose name text equals the label, or null when no row
     * matches.
     */
    private static View item(AppsListFragment apps, String label) {
        for (int i = 0; i < apps.recyclerView.getChildCount(); i++) {
            View child = apps.recyclerView.getChildAt(i);
            if (((TextView) child.findViewById(R.id.name)).getText().toString().equals(label))
                return child;
        }
        return null;
    }

    private int border(View item) throws Exception {
        // Reads the border colour from CircularImageView's private paintBorder field by
        // reflection; if the library renames that field, this throws NoSuchFieldException.
        Field paintBorder = CircularImageView.class.getDeclaredField("paintBorder");
        paintBorder.setAccessible(true);
        return ((Paint) paintBorder.get(item.findViewById(R.id.image))).getColor();
    }

    private int checkAllIcon() {
        // Robolectric's drawable shadow records the resource id the drawable was created from,
        // which tells ic_check_circle apart from ic_uncheck.
        return shadowOf(activity.checkAllBox.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void gridListsEachCategoryWithLabelsIconsAndSettingBorders() throws Exception {
        AppsListFragment apps = openAppsPage();
        // Downloaded is the default chip: it lists the two DEVELOPER-signed packages plus the app
        // under test, shown as Voice Bar, and an app that is not enabled gets the colorPrimaryDark
        // border.
        assertEquals(setOf("Voice Bar", "Mail", "Calculator"), shown(apps));
        assertTrue(apps.downloadedLabel.isSelected());
        assertNotNull(((ImageView) item(apps, "Mail").findViewById(R.id.image)).getDrawable());
        assertEquals(context.getResources().getColor(R.color.colorPrimaryDark), border(item(apps, "Mail")));

        apps.systemLabel.performClick();
        awaitList(apps);
        assertEquals(setOf("Android System", "Settings"), shown(apps));
        assertTrue(apps.systemLabel.isSelected());
        assertFalse(apps.downloadedLabel.isSelected());

        // Enabling Settings through the checker and then choosing the checked chip shows that this
        // chip lists only enabled apps, drawn with the colorAccent border.
        new IsEnabledChecker(context).changeSetting("com.android.settings", true);
        apps.checkedLabel.performClick();
        awaitList(apps);
        assertEquals(setOf("Settings"), shown(apps));
        assertEquals(context.getResources().getColor(R.color.colorAccent), border(item(apps, "Settings")));
    }

    @Test
    public void tapsAndCheckAllEnableAppsAndTheIconAndHomeAlertFollow() throws Exception {
        AppsListFragment apps = openAppsPage();
        MainFragment home = MainActivityTest.page(activity, MainFragment.class);
        IsEnabledChecker checker = new IsEnabledChecker(context);
        assertEquals(View.VISIBLE, home.alertTextView.getVisibility());

        // With nothing enabled, check-all enables only the downloaded apps and leaves the system
        // app Settings off; the second click disables every app in the fragment's list.
        activity.checkAllBox.performClick();
        awaitList(apps);
        assertTrue(checker.checkIfEnabled("com.example.mail") && checker.checkIfEnabled("com.example.calculator"));
        assertFalse(checker.checkIfEnabled("com.android.settings"));
        assertEquals(R.drawable.ic_check_circle, checkAllIcon());
        activity.checkAllBox.performClick();
        awaitList(apps);
        assertTrue(checker.isAllAppsDisabled(apps.apps));
        assertEquals(R.drawable.ic_uncheck, checkAllIcon());

        // A single tap enables Mail without waiting on a loader. The check-all icon stays
        // unchecked while Calculator and Voice Bar are still off, and the home alert about no
        // enabled app hides.
        item(apps, "Mail").performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(checker.checkIfEnabled("com.example.mail"));
        assertEquals(context.getResources().getColor(R.color.colorAccent), border(item(apps, "Mail")));
        assertEquals(R.drawable.ic_uncheck, checkAllIcon());
        assertEquals(View.GONE, home.alertTextView.getVisibility());

        // On the checked chip the only listed app is enabled, so the same icon turns to
        // ic_check_circle; the icon follows the apps currently listed.
        apps.checkedLabel.performClick();
        awaitList(apps);
        assertEquals(setOf("Mail"), shown(apps));
        assertEquals(R.drawable.ic_check_circle, checkAllIcon());
    }

    @Test
    public void searchMatchesSubstringThenAnyOrderCharactersAndCancelRestoresTheCategory() throws Exception {
        AppsListFragment apps = openAppsPage();
        activity.searchBtn.performClick();
        assertEquals(View.VISIBLE, apps.searchLayout.getVisibility());
        assertEquals(View.GONE, apps.chipsLayout.getVisibility());

        // MAI matches Mail as a case-insensitive substring.
        apps.searchBar.setText("MAI");
        awaitList(apps);
        assertEquals(setOf("Mail"), shown(apps));
        // tlc is a substring of no label, yet t, l and c all occur in Calculator, while Mail lacks
        // t and c and Voice Bar lacks t and l; the fallback therefore matches letters in any
        // order.
        apps.searchBar.setText("tlc");
        awaitList(apps);
        assertEquals(setOf("Calculator"), shown(apps));

        // Cancelling hides the search bar, brings back the chips and reloads the downloaded
        // category.
        apps.cancelSearch.performClick();
        awaitList(apps);
        assertEquals(View.VISIBLE, apps.chipsLayout.getVisibility());
        assertEquals(View.GONE, apps.searchLayout.getVisibility());
        assertEquals(setOf("Voice Bar", "Mail", "Calculator"), shown(apps));
    }

    @Test
    public void checkAllOrLeavingBeforeALoadEndsDoesNotCrash() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Loads are collected instead of run, so they are still pending when the activity is
        // paused, stopped and destroyed. Running them afterwards checks that a late result does
        // not crash; the test has no assertions and passes by not throwing.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        MainActivityTest.setNotificationAccess(true);
        ActivityController<? extends Activity> controller = StartApp.start();
        ((MainActivity) controller.get()).checkAllBox.performClick();
        controller.pause().stop().destroy();
        for (Runnable load : loads)
            load.run();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void enabledCheckerFallsBackToEnableAllAndCountsMixedLists() {
        IsEnabledChecker checker = new IsEnabledChecker(context);
        PInfo mail = new PInfo("Mail", "com.example.mail", "1.0", 1, null, false);
        PInfo calculator = new PInfo("Calculator", "com.example.calculator", "1.0", 1, null, false);
        // An empty list counts as both all enabled and all disabled.
        assertTrue(checker.isAllAppsEnabled(Arrays.<PInfo>asList()) && checker.isAllAppsDisabled(Arrays.<PInfo>asList()));

        // toggle returns the new state, and one enabled app out of two makes the list neither all
        // enabled nor all disabled.
        assertTrue(checker.toggle("com.example.mail"));
        assertFalse(checker.isAllAppsEnabled(Arrays.asList(mail, calculator)));
        assertFalse(checker.isAllAppsDisabled(Arrays.asList(mail, calculator)));

        // With the enable-all flag on, an app that was never set reads as enabled; toggling it
        // stores false, and that per-app value then wins over the flag.
        new SettingsData(context).setIsEnableAllApps(true);
        assertTrue(checker.checkIfEnabled("com.example.calculator"));
        assertTrue(checker.isAllAppsEnabled(Arrays.asList(mail, calculator)));
        assertFalse(checker.toggle("com.example.calculator"));
        assertFalse(checker.checkIfEnabled("com.example.calculator"));
    }

    @Test
    public void systemAppsAreThoseSignedLikeAndroid() {
        IsEnabledChecker checker = new IsEnabledChecker(context);
        assertTrue(checker.isSystemApp("com.android.settings"));
        assertFalse(checker.isSystemApp("com.example.mail"));
        // A package that is not installed is reported as non-system rather than causing a throw.
        assertFalse(checker.isSystemApp("com.example.unknown"));
    }
}
