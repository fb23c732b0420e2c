/*
 * Home page that starts and stops the service by flipping the static notificationService.running
 * flag and restyling itself to match. Each toggle also persists the enabled state through
 * SettingsData, which MainActivity reads to color the toolbar on the home tab, and may show an
 * interstitial ad: at once on stop, ten seconds later on start. While running, a posted check
 * scans installed apps and shows a tappable warning if all are disabled, which leads to the apps
 * page. A broadcast receiver toggles the all-apps-disabled alert, and a system-settings content
 * observer is registered with the mute alert view for the life of the view.
 */
package com.calrorel.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

public class MainFragment extends Fragment
{
    FloatingActionButton startFab;
    ImageView avatar;
    TextView messageHeading, message, alertAudioMute, alertTextView;
    BroadcastReceiver broadcastReceiver;
    IntentFilter intentFilter;

    InterstitialAd mInterstitialAd;
    /**
     * Registered in setAlertAudioMuteListener and unregistered in onDestroyView; it is given the
     * alertAudioMute view.
     */
    volumeChangeListener change;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_main,container,false);
    }

    @Override
    public void onActivityCreated( @Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // loadAds runs before setUpViews so mInterstitialAd exists before any start or stop code
        // can check it; the views exist here because onCreateView has already returned the
        // inflated layout.
        loadAds();
        setUpViews();
    }

    public void setUpViews()
    {
        startFab = getView().findViewById(R.id.start_fab);
        avatar = getView().findViewById(R.id.avatar);
        messageHeading = getView().findViewById(R.id.title_header);
        alertTextView = getView().findViewById(R.id.alert_label);

        alertAudioMute = getView().findViewById(R.id.alert_audio_mute);
        setAlertAudioMuteListener();
        setAllAppsDisabledReceiver();

        // Start shows the running views with a delayed ad and checks for enabled apps; stop shows
        // the stopped views, may show an ad at once, and hides the warning, which only applies
        // while running.
        startFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                if (!notificationService.running)
                {
                    setRunningViews(true);

                    notificationService.running = true;
                    checkWarning();

                }
                else
                {
                    setStoppedView(true);
                    notificationService.running = false;
                    alertTextView.setVisibility(View.GONE);
                }
            }
        });

        // Restores the view to the shared state, for example when the view is rebuilt; false is
        // passed so restoring never shows or schedules an ad.
        if (notificationService.running)
        {
            setRunningViews(false);
            checkWarning();
        }
        else
        {
            setStoppedView(false);
        }
    }

    public void setAllAppsDisabledReceiver()
    {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i)
            {
                // A missing allUnChecked extra defaults to true, so a bare allAppsDisabled
                // broadcast shows the alert.
                if (i.getBooleanExtra("allUnChecked",true))
                {
                    alertTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    alertTextView.setVisibility(View.GONE);
                }
            }
        };

        intentFilter = new IntentFilter();
        intentFilter.addAction("allAppsDisabled");
        // Registered on the activity, so it must be unregistered through the same activity;
        // onResume and onPause register and unregister it again around each visible period.
        getActivity().registerReceiver(broadcastReceiver,intentFilter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        getActivity().registerReceiver(broadcastReceiver,intentFilter);
    }
    @Override
    public void onPause()
    {
        super.onPause();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    // The volume observer is registered for each view in setUpViews, so it goes with the view.
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        getActivity().getApplicationContext().getContentResolver().unregisterContentObserver(change);
    }

    public void setAlertAudioMuteListener()
    {
        // Reads the volume of the stream stored in settings, the ringer by default; at 0 the mute
        // alert is shown, while a non-zero volume leaves its visibility as the layout set it.
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

        int volume = audioManager.getStreamVolume(new SettingsData(getContext()).getAudioStream());

        if (volume==0)
        {
            alertAudioMute.setVisibility(View.VISIBLE);
        }

        change = new volumeChangeListener(new Handler(),getContext(),alertAudioMute);
        // notifyForDescendants true makes the observer fire for changes anywhere under
        // Settings.System, not only the root URI; the Handler created above delivers the callbacks
        // on this thread's looper.
        getActivity().getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI,
                true,
                change);
    }

    // Views when service is started
    public void setRunningViews(boolean flag)
    {
        avatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_face_great));
        startFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
        startFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
        messageHeading.setTextColor(getResources().getColor(R.color.colorAccent));
        messageHeading.setText(getString(R.string.service_started_message));
        setStatusBarColor(getResources().getColor(R.color.colorAppsStatusBar));

        // Persists the enabled state that MainActivity's home tab reads for the toolbar color.
        SettingsData settingsData = new SettingsData(getContext());
        settingsData.setEnableService(true);

        ((TextView)getActivity().findViewById(R.id.toolbar_title)).setTextColor(getResources().getColor(R.color.colorAccent));

        // isLoaded is checked when the runnable fires, not when it is scheduled, so an ad that
        // finishes loading during the wait is still shown.
        final Runnable adRunnable = new Runnable() {
            @Override
            public void run() {
                if (mInterstitialAd !=null && mInterstitialAd.isLoaded())
                {
                    mInterstitialAd.show();
                }
            }
        };

        if (flag)
        {
            // 10000 ms, so the ad appears 10 seconds after the user starts the service.
            new Handler(Looper.getMainLooper()).postDelayed(adRunnable, 10000);
        }

    }

    // Views when service is stopped
    public void setStoppedView(boolean adFlag)
    {

        // Shown only for a user-initiated stop (adFlag true) and only if an ad is already loaded;
        // otherwise nothing is shown or waited for.
        if (mInterstitialAd !=null && mInterstitialAd.isLoaded() && adFlag)
        {
            mInterstitialAd.show();
        }

        avatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_face_fine));
        startFab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow));
        startFab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
        messageHeading.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        messageHeading.setText(getString(R.string.service_not_running));
        setStatusBarColor(getResources().getColor(R.color.colorNormalStatusBar));

        SettingsData settingsData = new SettingsData(getContext());
        settingsData.setEnableService(false);

        ((TextView)getActivity().findViewById(R.id.toolbar_title)).setTextColor(getResources().getColor(R.color.colorPrimaryDark));


    }

    private void setStatusBarColor(int color)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            Window window = getActivity().getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }
    }

    public void loadAds()
    {
        AdRequest adRequest;
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "G");

        // Interstitial tied to the host activity; the same G-rated request is reused for every
        // reload.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        mInterstitialAd.loadAd(adRequest);

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {

            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdOpened() {

            }


            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                // An interstitial is shown once per load, so reloading on close gets another ad
                // ready for the next start or stop.
                mInterstitialAd.loadAd(adRequest);
            }
        });
    }

    private void checkWarning()
    {
        // Held as finals so the posted runnables can use them after this method returns.
        final IsEnabledChecker checker = new IsEnabledChecker(getContext());
        final  AppPackages appPackages = new AppPackages(getContext());
        final BottomNavigationView navigationView = getActivity().findViewById(R.id.navigation);
        // new Handler() binds to the calling thread's looper, the main thread here, so the app
        // scan runs after the current click or setup work finishes rather than inside it.
        final Handler handler1 = new Handler();
        final Runnable runnable = new Runnable()
        {
            public void run()
            {
                // Scanned each time the check runs, so the result reflects the apps selected at
                // that moment.
                final ArrayList<PInfo> apps = appPackages.getInstalledApps(true);
                if (checker.isAllAppsDisabled(apps))
                {
                    // no apps selected, alert functionality to user
                    alertTextView.setText(getString(R.string.no_apps_selected_warning));
                    alertTextView.setVisibility(View.VISIBLE);
                    // Tapping the warning selects the apps navigation item, which through
                    // MainActivity's listener moves the pager to page 0 and restyles the toolbar,
                    // then hides the warning.
                    alertTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view)
                        {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {

                                    if (navigationView!=null)
                                    {
                                        navigationView.setSelectedItemId(R.id.nav_apps);
                                    }
                                    alertTextView.setVisibility(View.GONE);
                                }
                            };
                            new Handler(Looper.getMainLooper()).post(runnable);

                        }
                    });
                }
                else
                {
                    // Hides an earlier warning once not all apps are disabled.
                    alertTextView.setVisibility(View.GONE);
                }
            }
        };
        handler1.post(runnable);
    }



}
