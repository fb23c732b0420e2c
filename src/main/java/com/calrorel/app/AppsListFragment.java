/*
 * Hosts the app grid. A background loader scans installed packages once into allApps, filters them
 * by the selected chip (downloaded, system, enabled) or by a search keyword into apps, and shows
 * the result in a fresh AppsListAdapter. A check-all button writes the enabled flag for every app
 * in apps and reloads. After each load or cell tap, updateCheckBox recomputes the button image
 * from apps and broadcasts an "allAppsDisabled" intent. currentCategory remembers the last chip
 * category, so closing search can return to it, and the static SettingsData flags record whether
 * everything was checked or unchecked.
 */
package com.calrorel.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AppsListFragment extends Fragment {

    RecyclerView recyclerView;
    RecyclerViewLoader recyclerViewLoader;
    /**
     * Filled by the first loader and reused by every later one, so the package list is scanned
     * only once per fragment instance.
     */
    public List<PInfo> allApps;
    /**
     * The list currently shown; the check-all button and updateCheckBox act on it, and it is null
     * until the first load finishes.
     */
    List<PInfo> apps;
    ImageView checkAllBox, searchBtn;
    EditText searchBar;
    LinearLayout searchLayout, chipsLayout;
    ImageView cancelSearch;
    TextView downloadedLabel, systemLabel, checkedLabel;
    AppsListAdapter parentAdapter;
    /**
     * Category codes for RecyclerViewLoader; any other value makes doInBackground return null,
     * which the adapter treats as an empty list.
     */
    public int Category_Downloaded = 0;
    public int Category_System = 1;
    public int Category_Checked = 2;
    public int Category_SEARCH = 3;
    /**
     * Only chip categories are stored here, so search never overwrites it.
     */
    int currentCategory = Category_Downloaded;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_apps_list, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here because getView() returns null until onCreateView has returned.
        recyclerView = getView().findViewById(R.id.appslist_rv);

        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // parentAdapter is still null at this point, so the grid stays empty until a loader
        // finishes and attaches its own adapter.
        recyclerView.setAdapter(parentAdapter);

        // The adapter argument is never used for display, because refreshRecyclerView always
        // builds a new one.
        recyclerViewLoader = new RecyclerViewLoader(recyclerView, parentAdapter, Category_Downloaded);
        recyclerViewLoader.execute();

        // The check-all and search buttons are looked up in the activity's layout, not in this
        // fragment's view.
        checkAllBox = getActivity().findViewById(R.id.apps_checkbox);

        initChips();

        // Placeholder with no list; each finished load replaces it through updateParentAdapter.
        parentAdapter = new AppsListAdapter(null, getContext());
        checkAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is listed before the first load ends.
                if (apps == null)
                    return;
                IsEnabledChecker isEnabledChecker = new IsEnabledChecker(getContext());
                // The flag picks the direction: if it is set, every listed app is disabled;
                // otherwise every listed app is enabled.
                if (SettingsData.allAppsChecked) {
                    checkAllBox.setImageResource(R.drawable.ic_uncheck);
                    for (int i = 0; i < apps.size(); i++) {
                        isEnabledChecker.changeSetting(apps.get(i).getPname(), false);  // true => enabled, false => disabled
                        SettingsData.allAppsChecked = false;
                        SettingsData.allAppsUnChecked = true;
                    }
                } else {
                    checkAllBox.setImageResource(R.drawable.ic_check_circle);
                    for (int i = 0; i < apps.size(); i++)
                        isEnabledChecker.changeSetting(apps.get(i).getPname(), true);  // enabled
                    SettingsData.allAppsChecked = true;
                }
                // Reloading redraws the borders, and through refreshRecyclerView it recomputes the
                // button image that was set above.
                recyclerViewLoader = new RecyclerViewLoader(recyclerView, parentAdapter, currentCategory);
                recyclerViewLoader.execute();

            }
        });

        initSearchView();
    }

    public void initSearchView() {
        searchBtn = getActivity().findViewById(R.id.searchbtn);
        searchBar = getView().findViewById(R.id.search_box);
        searchLayout = getView().findViewById(R.id.search_layout);
        chipsLayout = getView().findViewById(R.id.chips_Layout);
        cancelSearch = getView().findViewById(R.id.cancel_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The search button switches the search row between shown and hidden.
                if (searchLayout.getVisibility() == View.GONE)
                    setSearchVisibility(true);
                else
                    setSearchVisibility(false);


            }
        });

        cancelSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchVisibility(false);
            }
        });

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke starts a new loader and does not cancel earlier ones, so every
                // loader replaces the grid when it finishes.
                recyclerViewLoader = new RecyclerViewLoader(recyclerView, parentAdapter, Category_SEARCH);
                recyclerViewLoader.setKeyword(s.toString());
                recyclerViewLoader.execute();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * true shows the search row and keyboard and hides the chips. false restores the chips and
     * reloads currentCategory, the last chip category.
     */
    public void setSearchVisibility(boolean b) {
        if (b) {  // true => Visible
            searchLayout.setVisibility(View.VISIBLE);
            chipsLayout.setVisibility(View.GONE);
            searchBar.requestFocus();

            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard once requestFocus has given the search box
            // focus.
            imm.showSoftInput(searchBar, InputMethodManager.SHOW_IMPLICIT);

        } else {
            chipsLayout.setVisibility(View.VISIBLE);
            searchLayout.setVisibility(View.GONE);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);

            recyclerViewLoader = new RecyclerViewLoader(recyclerView, parentAdapter, currentCategory);
            recyclerViewLoader.execute();

        }
    }


    /**
     * Called for every new adapter, so that tapping any of its cells refreshes the check-all
     * image.
     */
    public void updateParentAdapter(AppsListAdapter parentAdapter) {
        this.parentAdapter = parentAdapter;
        this.parentAdapter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateCheckBox();
            }
        });
    }

    /**
     * An AsyncTask can run only once, so each reload creates a new instance; the category and
     * keyword must be set before execute().
     */
    private class RecyclerViewLoader extends AsyncTask<String, Void, List<PInfo>> {
        RecyclerView rv;
        AppsListAdapter adapter;
        int category;
        /**
         * setKeyword lower-cases it; an empty keyword matches every label, because contains("") is
         * true.
         */
        String keyword = "";
        // Taken at start, since getContext() is null once the user has left the screen.
        Context context = getContext();

        public RecyclerViewLoader(RecyclerView rv, AppsListAdapter adapter, int category) {
            this.rv = rv;
            this.adapter = adapter;
            this.category = category;
        }

        public void setKeyword(String keyword) {
            this.keyword = keyword.toLowerCase();
        }

        public void setCategory(int category) {
            this.category = category;
        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<PInfo> doInBackground(String... strings) {
            // publishProgress makes onProgressUpdate run on the main thread, which clears the grid
            // and shows the spinner before the slow work starts.
            publishProgress();

            if (allApps == null)
                allApps = new AppPackages(context).getInstalledApps(true);

            // apps and currentCategory are fragment fields written here on the background thread
            // and read later on the main thread.
            if (category == Category_Downloaded) {
                apps = getDownloadedApps();
                currentCategory = Category_Downloaded;
            } else if (category == Category_System) {
                apps = getSystemApps();
                currentCategory = Category_System;
            } else if (category == Category_Checked) {
                apps = getCheckedApps();
                currentCategory = Category_Checked;
            } else if (category == Category_SEARCH) {
                // Search does not set currentCategory, so cancelling it reloads the chip category.
                apps = searchApps(keyword);
            } else
                return null;

            return apps;

        }

        @Override
        protected void onPostExecute(List<PInfo> pInfos) {
            // The view is gone when the user left the screen during the load.
            if (getView() == null)
                return;
            // refreshRecyclerView posts updateCheckBox before it swaps in a new adapter for
            // pInfos.
            refreshRecyclerView(pInfos);
            getView().findViewById(R.id.progressBar).setVisibility(View.GONE);
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            // Uses the fragment's recyclerView, not rv, to detach the adapter while loading.
            recyclerView.setAdapter(null);
            if (getView() != null)
                getView().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        }

        /**
         * Runs the same chip filter as doInBackground but leaves apps and currentCategory
         * unchanged; any other category, search included, gives an empty list.
         */
        public List<PInfo> getApps(int category) {
            List<PInfo> apps = new ArrayList<>();
            if (category == Category_Downloaded) {
                apps = getDownloadedApps();
            } else if (category == Category_System) {
                apps = getSystemApps();
            } else if (category == Category_Checked) {
                apps = getCheckedApps();
            }

            return apps;
        }

        public List<PInfo> getDownloadedApps() {
            List<PInfo> downloadedApps = new ArrayList<>();
            IsEnabledChecker isEnabledChecker = new IsEnabledChecker(context);

            for (int i = 0; i < allApps.size(); i++) {
                // Downloaded means not signed like the platform package according to isSystemApp,
                // so the downloaded and system lists split allApps without overlap.
                if (!isEnabledChecker.isSystemApp(allApps.get(i).getPname()))
                    downloadedApps.add(allApps.get(i));
            }

            return downloadedApps;
        }

        public List<PInfo> getSystemApps() {
            List<PInfo> systemApps = new ArrayList<>();
            IsEnabledChecker isEnabledChecker = new IsEnabledChecker(context);

            for (int i = 0; i < allApps.size(); i++) {
                if (isEnabledChecker.isSystemApp(allApps.get(i).getPname()))
                    systemApps.add(allApps.get(i));
            }

            return systemApps;
        }

        public List<PInfo> getCheckedApps() {
            List<PInfo> checkedApps = new ArrayList<>();
            IsEnabledChecker isEnabledChecker = new IsEnabledChecker(context);

            for (int i = 0; i < allApps.size(); i++) {
                // Uses the stored setting, not the flag captured in PInfo at scan time, so recent
                // toggles count.
                if (isEnabledChecker.checkIfEnabled(allApps.get(i).getPname()))
                    checkedApps.add(allApps.get(i));
            }

            return checkedApps;
        }

        public List<PInfo> searchApps(String keyword) {
            List<PInfo> results = new ArrayList<>();

            for (int i = 0; i < allApps.size(); i++) {
                // First pass is a substring match on the lower-cased label, for example "cam"
                // matches "Camera"; if anything matches, only these results are returned.
                String appName = allApps.get(i).getAppName().toLowerCase();
                if (appName.contains(keyword))
                    results.add(allApps.get(i));
            }

            if (results.size() > 0)
                return results;


            // Search by characters
            String keys[] = keyword.split("(?!^)");
            for (int i = 0; i < allApps.size(); i++) {
                int count = 0;
                String appname = (allApps.get(i).appname).toLowerCase();
                for (int j = 0; j < keys.length; j++) {
                    if (appname.contains(keys[j]))
                        count++;
                }
                // Keeps labels that contain every character anywhere, in any order and ignoring
                // repeats, so "gml" matches "Gmail" even though the first pass did not.
                if (count == keys.length) {
                    results.add(allApps.get(i));
                }
            }

            return results;
        }


        public void refreshRecyclerView(List<PInfo> apps) {
            updateCheckBox();

            // The old adapter is detached before a new one for this list is built, registered and
            // attached.
            recyclerView.setAdapter(null);
            adapter = new AppsListAdapter(apps, getContext());
            updateParentAdapter(adapter);
            adapter.notifyDataSetChanged();
            recyclerView.setAdapter(adapter);


        }
    }


    View.OnClickListener onChipsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the card and text ids are accepted, though initChips attaches this listener
            // only to the text views.
            if (v.getId() == R.id.downloaded_card || v.getId() == R.id.downloaded_text) {
                downloadedLabel.setSelected(true);
                systemLabel.setSelected(false);
                checkedLabel.setSelected(false);
                // The loader sets currentCategory when it runs, so closing search later returns to
                // this chip.
                recyclerViewLoader = new RecyclerViewLoader(recyclerView, parentAdapter, Category_Downloaded);
                recyclerViewLoader.execute();

            } else if (v.getId() == R.id.system_card || v.getId() == R.id.system_text) {
                downloadedLabel.setSelected(false);
                systemLabel.setSelected(true);
                checkedLabel.setSelected(false);

                recyclerViewLoader = new RecyclerViewLoader(recyclerView, parentAdapter, Category_System);
                recyclerViewLoader.execute();

            } else if (v.getId() == R.id.checked_card || v.getId() == R.id.checked_text) {
                downloadedLabel.setSelected(false);
                systemLabel.setSelected(false);
                checkedLabel.setSelected(true);

                recyclerViewLoader = new RecyclerViewLoader(recyclerView, parentAdapter, Category_Checked);
                recyclerViewLoader.execute();

            }
        }
    };

    public void initChips() {
        downloadedLabel = getView().findViewById(R.id.downloaded_text);
        systemLabel = getView().findViewById(R.id.system_text);
        checkedLabel = getView().findViewById(R.id.checked_text);

        downloadedLabel.setOnClickListener(onChipsClickListener);
        systemLabel.setOnClickListener(onChipsClickListener);
        checkedLabel.setOnClickListener(onChipsClickListener);

        // Downloaded starts selected to match the first load started in onActivityCreated.
        downloadedLabel.setSelected(true);
    }

    public void updateCheckBox() {
        // Both callers, onPostExecute and a cell tap, run on the main thread, so this task runs
        // there too, after the current message.
        Runnable mainTask = new Runnable() {
            @Override
            public void run() {
                IsEnabledChecker isEnabledChecker = new IsEnabledChecker(getContext());
                int checkboxResource = R.drawable.ic_uncheck;

                // An empty list counts as all enabled and is tested first, so an empty list shows
                // the checked image.
                if (isEnabledChecker.isAllAppsEnabled(apps)) {
                    checkboxResource = R.drawable.ic_check_circle;
                    SettingsData.allAppsUnChecked = false;
                    SettingsData.allAppsChecked = true;
                    // allUnChecked is true only when every listed app is disabled.
                    getActivity().sendBroadcast(new Intent().setAction("allAppsDisabled")
                            .putExtra("allUnChecked", false));
                } else if (isEnabledChecker.isAllAppsDisabled(apps)) {
                    // Both flags end up false, so the next check-all press enables every app.
                    SettingsData.allAppsUnChecked = false;
                    SettingsData.allAppsChecked = false;
                    getActivity().sendBroadcast(new Intent().setAction("allAppsDisabled")
                            .putExtra("allUnChecked", true));
                } else {
                    // A mixed state leaves both SettingsData flags unchanged and keeps the
                    // unchecked image.
                    getActivity().sendBroadcast(new Intent().setAction("allAppsDisabled")
                            .putExtra("allUnChecked", false));
                }

                final int finalCheckboxResource = checkboxResource;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        checkAllBox.setImageResource(finalCheckboxResource);
                    }
                };

                // The image change is posted once more to the main Looper.
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(r);

            }
        };

        // new Handler() binds to the calling thread's Looper, which is the main one for both
        // callers.
        Handler h = new Handler();
        h.post(mainTask);

    }


}
