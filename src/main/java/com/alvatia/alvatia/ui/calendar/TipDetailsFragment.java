/*
 * Shows one tip's icon, title and text, looked up by the id passed in the fragment's arguments,
 * and logs how long the screen stayed open. newInstance puts the id into the arguments bundle.
 * onCreate checks that it is there and records the start time. onCreateView loads the tip from the
 * tips manager and fills the layout. onDestroy logs the elapsed time in whole seconds.
 */
package com.alvatia.alvatia.ui.calendar;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.tips.Tip;
import com.alvatia.framework.tips.TipStorageException;

import junit.framework.Assert;

public class TipDetailsFragment extends BaseFragment {

    private static final String EXTRA_TIP = "com.alvatia.alvatia.ui.calendar.TipDetailsFragment.extra.TIP";
    /**
     * Set in onCreate, so the logged duration spans from creation to destruction, not just the
     * time the view was visible.
     */
    private long startTime;

    public static TipDetailsFragment newInstance(String tipId) {
        Bundle args = new Bundle();
        args.putString(EXTRA_TIP, tipId);

        TipDetailsFragment fragment = new TipDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fails with an assertion error if the fragment was created without newInstance or with a
        // null id.
        Assert.assertNotNull("Fragment arguments cannot be null", getArguments());
        Assert.assertNotNull("Expected arguments were not found",
                getArguments().getString(EXTRA_TIP));

        startTime = System.currentTimeMillis();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        String tipId = getArguments().getString(EXTRA_TIP);
        Tip tip;
        try {
            tip = AppServices.getTipsManager().getTip(tipId);
        } catch (TipStorageException e) {
            Logger.error("Failed to get tip by id \"" + tipId + "\"");
            e.printStackTrace();
            // On a storage failure no view is created, so the fragment shows nothing.
            return null;
        }

        View view = inflater.inflate(R.layout.fragment_tip_details, container, false);

        // The drawable name is the tip's icon name with a fixed prefix. A result of 0 is treated
        // as "no such drawable", and the general icon is used instead.
        int tipIconId = DisplayUtils.getDrawableId(getActivity(), "tip_icon_" + tip.getIconResourceName());
        if (tipIconId == 0) {
            tipIconId = R.drawable.tip_icon_general;
        }
        ((ImageView) view.findViewById(R.id.tip_icon)).setImageResource(tipIconId);
        ((TextView) view.findViewById(R.id.tip_title)).setText(tip.getTitle());
        ((TextView) view.findViewById(R.id.tip_description)).setText(tip.getText());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Integer division truncates, so 2,999 ms is logged as 2 seconds.
        long duration = (System.currentTimeMillis() - startTime) / 1000;
        LogFacade.logEvent("Tip close", new LogFacade.Attribute("duration", duration));
    }
}
