/*
 * Card whose button opens a fixed web address through an ACTION_VIEW intent started from the
 * card's context.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.ThrottledClickListener;
import com.alvatia.framework.measurement.StoredSessionData;

public class FamilyButtonCard extends CalendarSection {

    public FamilyButtonCard(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.view_family_button, null);
    }

    @Override
    public void bindData(StoredSessionData sessionData) {
        // Each bindData call sets a new listener, replacing the earlier one; the click work goes
        // in onThrottledClick of ThrottledClickListener.
        getView().findViewById(R.id.family_button).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Uri webpage = Uri.parse("https://family.example");
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                getContext().startActivity(intent);
            }
        });
    }
}
