package com.privavio.lt.thermometer.fragment;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

/**
 * Pages of DataCurvesActivity: page 0 is temperature and page 1 is humidity, the order its
 * showFragment relies on.
 */
public class ChartFragmentStateAdapter extends FragmentStateAdapter {

    public ChartFragmentStateAdapter(@NonNull FragmentActivity fragmentActivity) {
        super(fragmentActivity);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new TemperatureFragment();
        }
        return new HumidityFragment();
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
