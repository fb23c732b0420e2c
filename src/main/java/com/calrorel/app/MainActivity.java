/*
 * Hosts the app's three pages (app list, home, settings) in a ViewPager driven by a bottom
 * navigation bar, and gates start-up on notification access and microphone permission. The
 * page-change listener and the navigation listener keep each other in step: swiping selects the
 * matching navigation item, and selecting an item restyles the toolbar and status bar and moves
 * the pager. On create and on resume, notification access is checked first, and only when it is
 * enabled is RECORD_AUDIO requested, at most once per activity instance. A banner ad and
 * ringer-stream volume keys are set up once in onCreate.
 */
package com.calrorel.app;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    BottomNavigationView navigation;
    ViewPager viewPager;
    TextView toolbarTitle;
    /**
     * Non-null from the moment the notification-access dialog is shown until its OK button is
     * pressed; onResume uses it to avoid opening a second dialog over the first.
     */
    AlertDialog.Builder builder;
    ImageView checkAllBox, searchBtn;

    AdView adView;


    /**
     * Maps pager positions 0, 1 and 2 to the apps, home and settings items; any other position
     * leaves the selection unchanged. Selecting the item runs mOnNavigationItemSelectedListener,
     * so a swipe gets the same toolbar and status-bar styling as a tap.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (position == 0)
            {
                navigation.setSelectedItemId(R.id.nav_apps);

            }
            else if (position == 1)
            {
                navigation.setSelectedItemId(R.id.nav_home);
            }
            else if (position == 2)
            {
                navigation.setSelectedItemId(R.id.nav_settings);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Each case returns true so the tapped item is shown as selected; an unknown id returns false
     * and keeps the previous selection. The index passed to setCurrentItem must match the fragment
     * order built in onCreate (0 apps, 1 home, 2 settings).
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.nav_home: {

                    showHideCheckBox(false);
                    toolbarTitle.setText(getString(R.string.app_name));

                    // The home title's color follows the persisted service flag that MainFragment
                    // writes on start and stop, so returning to home shows whether the service is
                    // on.
                    SettingsData settingsData = new SettingsData(getApplicationContext());
                    if (settingsData.isServiceEnabled())
                    {
                        toolbarTitle.setTextColor(getResources().getColor(R.color.colorAccent));
                        setStatusBarColor(getResources().getColor(R.color.colorAppsStatusBar));
                    }
                    else
                    {
                        toolbarTitle.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                        setStatusBarColor(getResources().getColor(R.color.colorNormalStatusBar));
                    }

                    viewPager.setCurrentItem(1);
                    return true;
                }

                case R.id.nav_settings:
                {
                    showHideCheckBox(false);
                    toolbarTitle.setText(item.getTitle());
                    toolbarTitle.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                    setStatusBarColor(getResources().getColor(R.color.colorNormalStatusBar));
                    viewPager.setCurrentItem(2);
                    return true;
                }
                case R.id.nav_apps:
                {
                    showHideCheckBox(true);

                    toolbarTitle.setText(getString(R.string.title_select_apps));
                    toolbarTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
                    setStatusBarColor(getResources().getColor(R.color.colorAppsStatusBar));
                    viewPager.setCurrentItem(0);
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Request code echoed back in onRequestPermissionsResult to recognise this request.
     */
    private final int MY_PERMISSIONS_RECORD_AUDIO = 1;
    // Set on the first request, so a denial closing the dialog and resuming does not ask again.
    private boolean audioPermissionRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);




        // The list order fixes the page positions both listeners rely on: apps 0, home 1, settings
        // 2.
        List<Fragment> fragmentList = new ArrayList<>();
        fragmentList.add(new AppsListFragment());
        fragmentList.add(new MainFragment());
        fragmentList.add(new SettingsFragment());

        viewPager = findViewById(R.id.viewpager);
        navigation = findViewById(R.id.navigation);

        // Views must be looked up before loadAds, which uses adView, and before any navigation
        // selection, whose listener writes to toolbarTitle, the check box and the search button.
        setUpViews();
        loadAds();

        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        fragmentsPagerAdapter adapter = new fragmentsPagerAdapter(getSupportFragmentManager(),fragmentList);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // With three pages, a limit of 3 keeps every fragment attached whichever page is shown;
        // for example from page 0 both pages 1 and 2 stay alive, so their views are not destroyed
        // and rebuilt on swipes.
        viewPager.setOffscreenPageLimit(3);

        // Starts on the home page; selecting the item runs the listener, so pager position, title
        // and colors are set together.
        navigation.setSelectedItemId(R.id.nav_home);

        // If access is missing, the dialog is shown and builder becomes non-null, so the onResume
        // that follows skips the check; if access is enabled, both onCreate and onResume reach
        // checkAudioPermissions, and audioPermissionRequested stops the second call from asking
        // again.
        if (checkNotificationAccess())
        {
            checkAudioPermissions();
        }



        // Hardware volume keys adjust the ringer stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_RING);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Pressing OK clears builder, so when the user comes back from the settings screen this
        // check runs again and either reopens the dialog or moves on to the audio permission.
        if (builder==null && checkNotificationAccess())
        {
            checkAudioPermissions();
        }
    }

    public void setUpViews()
    {
        toolbarTitle = findViewById(R.id.toolbar_title);
        checkAllBox = findViewById(R.id.apps_checkbox);
        searchBtn = findViewById(R.id.searchbtn);
        adView = findViewById(R.id.adView);
    }


    public void loadAds()
    {


        AdRequest adRequest;
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        Bundle extras = new Bundle();
        // Limits ads from every network to the G content rating through the AdMob adapter extras.
        extras.putString("max_ad_content_rating", "G");
        adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();

        adView.loadAd(adRequest);
        // The banner is made visible only from onAdLoaded, so a failed load leaves it at the
        // visibility the layout gave it.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adView.setVisibility(View.VISIBLE);
            }
        });

    }

    /**
     * true shows the select-all box and search button used on the apps page; false hides both and
     * removes them from layout with GONE.
     */
    public void showHideCheckBox(boolean flag)
    {
        if (!flag)
        {
            checkAllBox.setVisibility(View.GONE);
            searchBtn.setVisibility(View.GONE);
        }
        else if (flag)
        {
            searchBtn.setVisibility(View.VISIBLE);
            checkAllBox.setVisibility(View.VISIBLE);
        }
    }

    // Shows the notification access dialog when access isn't enabled yet
    private boolean checkNotificationAccess()
    {
        // isNotificationAccessEnabled is a static field read directly, so the result is whatever
        // notificationService last stored there.
        if (!notificationService.isNotificationAccessEnabled)
        {
            showNotificationAccessDialog();
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

    }

    public void showNotificationAccessDialog()
    {
        // Not cancelable, so back presses and outside taps do nothing; the user must either open
        // notification-listener settings or leave the app.
        builder = new AlertDialog.Builder(this);
        builder.setTitle("Permission Required!!!")
                .setMessage("Please enable 'Voice Bar' from list to allow notification access.")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // FLAG_ACTIVITY_NEW_TASK opens the system settings in its own task;
                        // clearing builder lets onResume run the access check again on return.
                        startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        dialog.dismiss();
                        builder = null;

                    }
                })

                .setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        // Ends the activity, so no audio permission request follows.
                        finish();
                    }
                })

                .setCancelable(false)
                .show();
    }

    // Checking for audio recording permission required to voice recognizer to listen commands
    private void checkAudioPermissions()
    {
        // Requests only when the permission is not granted and this instance has not asked yet;
        // the flag is set before requesting so a resume caused by the permission dialog does not
        // ask twice.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)!= PackageManager.PERMISSION_GRANTED && !audioPermissionRequested)
        {
            audioPermissionRequested = true;
            // True when the user has denied before without choosing not to be asked again; that
            // case adds a toast before making the same request as the other branch.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO))
            {
                Toast.makeText(this,"Please grant permissions for voice recognition", Toast.LENGTH_LONG).show();

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_RECORD_AUDIO);
            }
        }
        else
        {
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
        }
    }




    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_RECORD_AUDIO:
            {
                // An empty result array, as when the request is interrupted, shows nothing; only
                // an explicit denial produces the toast.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                {
                    Toast.makeText(this, "Now, you won't be able to use voice recognition.", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void setStatusBarColor(int color)
    {
        // Status bar coloring exists from API 21; on older versions this method does nothing. The
        // translucent flag must be cleared and system-bar drawing enabled, otherwise the chosen
        // color is not drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }


}
