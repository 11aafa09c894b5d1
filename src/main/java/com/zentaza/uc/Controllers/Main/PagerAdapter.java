/*
 * Supplies the home pager's fragments by position, with a fixed count of three.
 */
package com.zentaza.uc.Controllers.Main;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.zentaza.uc.Controllers.Sections.Home.HomeActivities;
import com.zentaza.uc.Controllers.Sections.Home.HomeNews;
import com.zentaza.uc.Controllers.Sections.Home.HomePublications;

/**
 * The three home tabs, in the order of the action-bar tabs.
 */
public class PagerAdapter extends FragmentStatePagerAdapter {

    public PagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            // A fresh fragment on each call; FragmentStatePagerAdapter saves and restores page
            // state as pages leave and re-enter.
            case 0: return new HomePublications();
            case 1: return new HomeNews();
            // Every position past 1 lands here, but with a count of 3 only position 2 does.
            default: return new HomeActivities();
        }
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of distinct pages that getItem returns.
        return 3;
    }
}
