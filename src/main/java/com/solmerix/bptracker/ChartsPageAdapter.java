package com.solmerix.bptracker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

// class to handle swiping between chart pages
class ChartsPageAdapter extends FragmentPagerAdapter {

    // list to add all fragments in it (for dynamic adjustment to fragment changes)
    private final List<Fragment> mChartsList = new ArrayList<>();
    /**
     * This list is kept parallel to mChartsList: the same index gives a fragment and its tab
     * title.
     */
    private final List<String> mChartsTitleList = new ArrayList<>();

    ChartsPageAdapter(FragmentManager fm) {
        super(fm);
    }

    // add fragments and name to fragment list and its title name list
    void addChartFragment(Fragment fragment, String charItemTabName) {
        mChartsList.add(fragment);
        mChartsTitleList.add(charItemTabName);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mChartsTitleList.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the instance that was added, rather than creating a new one.
        return mChartsList.get(position);
    }

    @Override
    public int getCount() {
        // return number of items/fragments
        return mChartsList.size();
    }

    // POSITION_NONE makes the pager recreate its pages when the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
