/*
 * Card whose button opens FeedbackActivity with the date of the session last passed to bindData.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.ThrottledClickListener;
import com.alvatia.framework.measurement.StoredSessionData;

public class FeedbackButtonCard extends CalendarSection {

    public FeedbackButtonCard(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.view_feedback_button, null);
    }

    @Override
    public void bindData(final StoredSessionData sessionData) {
        // Each bindData call sets a new listener, so the button follows the most recently bound
        // session.
        getView().findViewById(R.id.feedback_button).setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onThrottledClick(View v) {
                Intent intent = new Intent(getContext(), FeedbackActivity.class);
                // The listener reads the captured session's date at click time, not at bind time.
                intent.putExtras(FeedbackActivity.createArguments(sessionData.getDate()));
                getContext().startActivity(intent);
            }
        });
    }

}
