/*
 * Supplies the wizard's three pages in order: two tutorial steps, each built from its own layout,
 * then the sensor selection page.
 */
package com.alvatia.alvatia.ui.wizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;

class TutorialPagerAdapter extends FragmentPagerAdapter {

    /**
     * These final fields have constant initializers, so they are compile-time constants and can
     * serve as case labels in getItem.
     */
    private final int connectPosition = 0;
    private final int sensorTipPosition = 1;
    private final int sensorPosition = 2;
    /**
     * The page count follows from the last position: 2 + 1 = 3. Adding a page means adding a
     * position and moving lastPosition.
     */
    private final int lastPosition = sensorPosition;

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return lastPosition + 1;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        switch (position) {
        case connectPosition:
            fragment = TutorialStepFragment.newInstance(R.layout.fragment_tutorial_connect);
            break;
        case sensorTipPosition:
            fragment = TutorialStepFragment.newInstance(R.layout.fragment_tutorial_sensor_tip);
            break;
        case sensorPosition:
            fragment = SensorSelectFragment.newInstance();
            break;
        default:
            // Any position outside 0 to 2 is a programming error and throws.
            throw new RuntimeException("Invalid fragment position");

        }

        return fragment;
    }
}
