package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.timeline.Timeline;
import com.alvatia.alvatia.ui.timeline.AlarmRenderer;
import com.alvatia.alvatia.ui.timeline.RangeRenderer;
import com.alvatia.alvatia.ui.timeline.SleepStageRenderer;
import com.alvatia.alvatia.ui.timeline.SnoringRenderer;
import com.alvatia.alvatia.ui.timeline.TimelineAxis;
import com.alvatia.alvatia.ui.timeline.annotation.AlarmAnnotationProvider;
import com.alvatia.alvatia.ui.timeline.annotation.AwayFromBedAnnotationProvider;
import com.alvatia.alvatia.ui.timeline.annotation.FallAsleepAnnotationProvider;
import com.alvatia.alvatia.ui.timeline.annotation.GotUpAnnotationProvider;
import com.alvatia.alvatia.ui.timeline.annotation.RestlessSleepAnnotationProvider;
import com.alvatia.alvatia.ui.timeline.annotation.SnoringAnnotationProvider;
import com.alvatia.alvatia.ui.timeline.annotation.ToBedAnnotationProvider;
import com.alvatia.framework.measurement.StoredSessionData;

import java.util.Random;

/**
 * Calendar section that shows one night's timeline. The timeline is built in an AsyncTask and
 * attached to the container only if no later bind came meanwhile.
 */
public class CalendarTimelinePage extends CalendarSection {

    /**
     * Number of binds so far. A loader attaches its timeline only if its request id still equals
     * this count, so a night bound again while its earlier loader runs is shown once.
     */
    private int binds;

    private Random random = new Random();

    public CalendarTimelinePage(Context context) {
        super(context);
    }

    @Override
    protected View createView(LayoutInflater layoutInflater) {
        return layoutInflater.inflate(R.layout.view_timeline, null);
    }

    @Override
    public void bindData(StoredSessionData data) {
        // Counted before the loader starts, so a result from an earlier bind, which carries an
        // older id, is dropped in showTimeline.
        binds++;
        ViewGroup container = (ViewGroup) getView().findViewById(R.id.timeline_container);
        // Removes the previous night's timeline so the new one is not added next to it. The loop
        // stops after the first Timeline child it removes.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof Timeline) {
                container.removeViewAt(i);
                break;
            }
        }
        // The progress bar stays visible until a matching timeline is attached.
        getView().findViewById(R.id.timeline_progress_bar).setVisibility(View.VISIBLE);
        new TimelineLoader(binds, data, container).execute();
    }

    /**
     * requestId is the bind count at the moment bindData ran. It is compared against the current
     * count before the result is shown.
     */
    private class TimelineLoader extends AsyncTask<Void, Void, Timeline> {

        private int requestId;
        private StoredSessionData data;
        private ViewGroup container;

        public TimelineLoader(int requestId, StoredSessionData data, ViewGroup container) {
            super();
            this.requestId = requestId;
            this.data = data;
            this.container = container;
        }

        @Override
        protected Timeline doInBackground(Void... params) {
            return buildTimeline(params);
        }

        protected Timeline buildTimeline(Void... params) {
            final Timeline timeline = new Timeline(getContext());
            timeline.setDailyData(data);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            timeline.setHeaderView(inflater.inflate(R.layout.timeline_header, null));
            timeline.setTimeAxis(new TimelineAxis(getContext()));
            timeline.addRenderer(new RangeRenderer(getContext()), 0);
            timeline.addRenderer(new SleepStageRenderer(getContext()), 0);
            timeline.addRenderer(new SnoringRenderer(getContext()), 0);
            timeline.addRenderer(new AlarmRenderer(getContext()), 2);
            timeline.addEntries(new ToBedAnnotationProvider());
            timeline.addEntries(new AwayFromBedAnnotationProvider());
            timeline.addEntries(new GotUpAnnotationProvider());
            timeline.addEntries(new FallAsleepAnnotationProvider());
            timeline.addEntries(new RestlessSleepAnnotationProvider());
            timeline.addEntries(new SnoringAnnotationProvider());
            timeline.addEntries(new AlarmAnnotationProvider());
            return timeline;
        }

        @Override
        protected void onPostExecute(Timeline timeline) {
            showTimeline(timeline);
        }

        protected void showTimeline(final Timeline timeline) {
            // Show after a random delay under 500 ms, only if no later bind happened meanwhile
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A stale loader, whose bind was followed by a later bindData, leaves the
                    // container and progress bar untouched.
                    if (requestId == binds) {
                        container.addView(timeline);
                        getView().findViewById(R.id.timeline_progress_bar).setVisibility(View.GONE);
                        timeline.setVisibility(View.VISIBLE);
                    }
                }
            }, random.nextInt(500));
        }
    }

}
