/*
 * Runs the day summary screen. loadDay fetches one day's analysis off the main thread and shows a
 * progress view meanwhile, then either binds the result to six stacked sections or shows the
 * no-data screen. Only one of the scroll view, progress view and no-data view is visible at a
 * time. As the content scrolls, a header view found in the host fragment's layout by containerId
 * is translated by the scroll offset, limited to its own height. The first summary bound while the
 * fragment is resumed also launches coaching marks.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.view.ObservableScrollView;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.DataException;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.Logger;

import java.util.ArrayList;
import java.util.List;

public class SummaryView extends CalendarSection implements ObservableScrollView.ScrollListener {
  private final Fragment fragment;
  private final int containerId;

  private View headerView;
  private View progressView;
  private View noDataView;
  private ObservableScrollView scrollView;

  private List<CalendarSection> sections;

  private CalendarDate currentDate;
  private DailyDataLoadTask loadTask;

  public SummaryView(Context context, Fragment fragment, int containerId) {
    super(context);

    this.fragment = fragment;
    this.containerId = containerId;
  }

  @Override
  protected View createView(LayoutInflater inflater) {
    View view = inflater.inflate(R.layout.view_summary, null);

    progressView = view.findViewById(R.id.progress_bar);
    noDataView = view.findViewById(R.id.no_data_screen);

    scrollView = (ObservableScrollView) view.findViewById(R.id.scroll_view);
    scrollView.setCallback(this);

    sections = new ArrayList<>();
    sections.add(new SleepScoreStatsView(getContext()));
    sections.add(new CalendarTimelinePage(getContext()));
    sections.add(new SleepStatisticsView(getContext()));
    sections.add(new TipsPage(getContext()));
    sections.add(new FeedbackButtonCard(getContext()));
    sections.add(new FamilyButtonCard(getContext()));

    ViewGroup sectionContainer = (ViewGroup) view.findViewById(R.id.scroll_view_container);
    for (CalendarSection section : sections) {
      sectionContainer.addView(section.getView());
    }

    return view;
  }

  private void showLoading() {
    scrollView.setVisibility(View.GONE);
    noDataView.setVisibility(View.GONE);
    progressView.setVisibility(View.VISIBLE);
  }

  private void showContent() {
    noDataView.setVisibility(View.GONE);
    progressView.setVisibility(View.GONE);
    scrollView.setVisibility(View.VISIBLE);
  }

  private void showNoData() {
    scrollView.setVisibility(View.GONE);
    progressView.setVisibility(View.GONE);
    noDataView.setVisibility(View.VISIBLE);
  }

  /**
   * Cancelling the previous task keeps a slower earlier day from being bound over the new one,
   * because a cancelled AsyncTask calls onCancelled instead of onPostExecute.
   */
  public void loadDay(CalendarDate date) {
    currentDate = date;

    showLoading();

    if (loadTask != null) {
      loadTask.cancel(true);
    }

    loadTask = new DailyDataLoadTask();
    loadTask.execute(date);
  }

  @Override
  public void bindData(StoredSessionData data) {
    showContent();
    maybeShowCoachingMarks();

    // Each newly bound day starts at the top of the scroll content.
    scrollView.scrollTo(0, 0);

    for (CalendarSection section : sections) {
      section.bindData(data);
    }
  }

  /**
   * The first-time flag is cleared only when the activity is actually started, so while the
   * fragment is not resumed the marks are tried again on the next bind.
   */
  private void maybeShowCoachingMarks() {
    if (AppServices.getUserSettings().getFirstTimeInSummaryScreen()) {
      if (fragment.isResumed()) {
        AppServices.getUserSettings().setFirstTimeInSummaryScreen(false);
        Intent intent = new Intent(getContext(), CoachingMarksActivity.class);
        intent.putExtras(CoachingMarksActivity.createArguments(CoachingMarksActivity.ScreenType.SUMMARY));

        getContext().startActivity(intent);
      }
    }
  }

  public CalendarDate getCurrentDate() {
    return currentDate;
  }

  private class DailyDataLoadTask extends AsyncTask<CalendarDate, Void, StoredSessionData> {
    @Override
    protected StoredSessionData doInBackground(CalendarDate... params) {
      return fetchDailyData(params);
    }

    @Override
    protected void onPostExecute(StoredSessionData result) {
      onDataLoaded(result);
    }

    protected StoredSessionData fetchDailyData(CalendarDate... params) {
      // A DataException is logged and leaves null, which onDataLoaded turns into the no-data
      // screen, the same as for a null analysis.
      StoredSessionData sessionData = null;

      try {
        sessionData = AppServices.getMeasurementManager().getAnalysis(params[0]);
      } catch (DataException exception) {
        Logger.error("Exception thrown while getting daily data", exception);
      }

      return sessionData;
    }

    protected void onDataLoaded(StoredSessionData result) {
      super.onPostExecute(result);

      if (result != null) {
        bindData(result);
      }
      else {
        showNoData();
      }
    }
  }

  @Override
  public void onScrolled(int scrollY) {
    // Looked up on the first scroll, in the fragment's view rather than this section's, and then
    // kept.
    if (headerView == null) {
      headerView = fragment.getView().findViewById(containerId);
    }

    // Clamps to the range from 0 to the header height; with a 200px header, a scroll of 350
    // translates it by 200 and an overscroll of -20 by 0.
    if (scrollY < 0) {
      scrollY = 0;
    }

    if (scrollY > headerView.getHeight()) {
      scrollY = headerView.getHeight();
    }

    headerView.setTranslationY(scrollY);
  }
}
