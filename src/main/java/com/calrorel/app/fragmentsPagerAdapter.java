/*
 * Backs a ViewPager with a fixed list of fragments: the page at a position is the list element at
 * that index, and the page count is the list size.
 */
package com.calrorel.app;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pages of MainActivity's ViewPager, in the order of the list it is given.
 */
public class fragmentsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Held by reference; getItem throws for any position outside 0 to size − 1.
     */
    List<Fragment> fragmentList;

    public fragmentsPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragmentList) {
        super(fragmentManager);
        this.fragmentList = fragmentList;
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }
}
