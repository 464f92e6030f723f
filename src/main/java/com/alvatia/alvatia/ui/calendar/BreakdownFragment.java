/*
 * Renders a list of scored BreakdownData items. onCreateView reads the list from the arguments set
 * by newInstance and sorts it in reverse natural order. It then inflates one row per item into the
 * items container and sums the item values into the total score text. Each row shows a label and a
 * score badge whose label text and color are looked up through DisplayUtils. When no resource
 * matches, the row falls back to the raw label and a default color.
 */
package com.alvatia.alvatia.ui.calendar;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.model.BreakdownData;
import com.alvatia.alvatia.ui.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;

import junit.framework.Assert;

public class BreakdownFragment extends BaseFragment {

    /**
     * Tag the hosting activity uses to find an existing instance before adding a new one.
     */
    public static final String TAG =
            "com.alvatia.alvatia.ui.calendar.BreakdownFragment.TAG";

    public static final String EXTRA_BREAKDOWN_DATA_LIST =
            "com.alvatia.alvatia.ui.calendar.BreakdownFragment.extra.BREAKDOWN_DATA_LIST";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_breakdown, container, false);

        // Arguments must come from newInstance; a fragment created any other way fails these
        // assertions.
        Assert.assertNotNull("Fragment arguments cannot be null", getArguments());
        Assert.assertNotNull("Expected arguments were not found", getArguments()
                .getParcelableArrayList(EXTRA_BREAKDOWN_DATA_LIST));

        ArrayList<BreakdownData> breakdownDataList = getArguments()
                .getParcelableArrayList(EXTRA_BREAKDOWN_DATA_LIST);
        // Reverse natural order puts the entry that orders highest at the top; the sort works in
        // place on the list returned from the arguments.
        Collections.sort(breakdownDataList, Collections.<BreakdownData> reverseOrder());

        ViewGroup breakdownItemsContainer =
                (ViewGroup) rootView.findViewById(R.id.breakdown_items_container);
        // Example: item values 40, 30 and 15 give rows in that order and a total of 85.
        int totalScore = 0;
        for (int i = 0; i < breakdownDataList.size(); i++) {
            // Passing index i inserts the rows in list order ahead of any children the layout
            // already declares in the container.
            breakdownItemsContainer.addView(
                    createBreakdownItemView(inflater, breakdownItemsContainer,
                            breakdownDataList.get(i)), i);
            totalScore += breakdownDataList.get(i).getValue();
        }

        ((TextView) rootView.findViewById(R.id.total_score)).setText(String.valueOf(totalScore));

        return rootView;
    }

    /**
     * Factory that stores the list under the fragment's own key; using arguments rather than
     * fields lets the list survive fragment recreation.
     */
    public static BreakdownFragment newInstance(ArrayList<BreakdownData> breakdownDataList) {
        Bundle arguments = new Bundle();
        arguments.putParcelableArrayList(EXTRA_BREAKDOWN_DATA_LIST, breakdownDataList);
        BreakdownFragment fragment = new BreakdownFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Inflated with attachToRoot false so the caller controls the insertion index.
     */
    private View createBreakdownItemView(LayoutInflater inflater, ViewGroup container,
            BreakdownData breakdownData) {

        View breakdownItemView =
                inflater.inflate(R.layout.breakdown_item, container, false);

        TextView title = (TextView) breakdownItemView.findViewById(R.id.title);
        TextView score = (TextView) breakdownItemView.findViewById(R.id.score);

        // Both lookups key on the item's label, and a result of 0 means no matching resource.
        int labelResource =
                DisplayUtils.getLabelResource(getActivity(), breakdownData.getLabel());
        int colorResource =
                DisplayUtils.getColorResource(getActivity(), breakdownData.getLabel());

        // Example: a label with no string resource is shown as-is, and one with no color resource
        // gets score_default_background.
        String labelText = labelResource != 0 ? getActivity().getString(labelResource)
                : breakdownData.getLabel();
        colorResource = colorResource == 0 ? R.color.score_default_background
                : colorResource;
        title.setText(labelText);
        score.setText(String.valueOf(breakdownData.getValue()));

        // Mutated, so that the tint stays this row's and not that of every drawable loaded from
        // the resource.
        Drawable drawable =
                getActivity().getResources().getDrawable(R.drawable.breakdown_score_bg).mutate();
        // SRC_ATOP tints only the opaque pixels of the badge background with the row's color.
        drawable
                .setColorFilter(getResources().getColor(colorResource),
                        PorterDuff.Mode.SRC_ATOP);
        score.setBackgroundDrawable(drawable);

        return breakdownItemView;
    }
}
