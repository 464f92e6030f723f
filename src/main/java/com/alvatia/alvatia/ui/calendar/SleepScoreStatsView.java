/*
 * Shows the session's total_sleep_score as a number and a chart, and gathers each signal whose
 * name starts with "score_" into a breakdown list. Tapping the charge circle logs an event and
 * opens BreakdownActivity with that list. The section hides itself when total_sleep_score is
 * missing.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.model.BreakdownData;
import com.alvatia.alvatia.ui.ThrottledClickListener;
import com.alvatia.alvatia.ui.view.SleepScoreView;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.codec.LogFacade;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SleepScoreStatsView extends CalendarSection {
  public SleepScoreStatsView(Context context) {
    super(context);
  }

  @Override
  protected View createView(LayoutInflater inflater) {
    return inflater.inflate(R.layout.view_sleep_score, null);
  }

  @Override
  public void bindData(StoredSessionData data) {
    Reading rawScore = data.getValue("total_sleep_score");

    if (rawScore == null) {
      getView().setVisibility(View.GONE);
      return;
    }
    getView().setVisibility(View.VISIBLE);

    // Truncated to an int, so 87.9 shows as 87.
    final int value = (int) rawScore.getValue();

    final ArrayList<BreakdownData> breakdownData = new ArrayList<>();

    Set<String> signalNames = data.getSignalNames();
    List<String> scoreSignalNames = new ArrayList<>();

    // Names are collected first and their values read in a second pass; each score is truncated to
    // an int and paired with the full signal name, prefix included.
    for (String signalName : signalNames) {
      if (signalName.startsWith("score_")) {
        scoreSignalNames.add(signalName);
      }
    }

    for (String signalName : scoreSignalNames) {
      int score = (int) data.getValue(signalName).getValue();
      breakdownData.add(new BreakdownData(signalName, score));
    }

    // The indicator image appears only for a score of 100 or more.
    getView().findViewById(R.id.image_indicator).setVisibility(value < 100 ? View.GONE : View.VISIBLE);
    ((TextView) getView().findViewById(R.id.score_label)).setText(Integer.toString(value));

    SleepScoreView scoreView = (SleepScoreView) getView().findViewById(R.id.chart_view);
    scoreView.setScore(value);

    // Each bind replaces the listener, and the new one holds this bind's breakdownData, so a tap
    // opens the breakdown of the session bound last.
    getView().findViewById(R.id.image_charge_circle).setOnClickListener(new ThrottledClickListener() {
      @Override
      public void onThrottledClick(View v) {
        LogFacade.logEvent("Sleep score");

        Intent intent = new Intent(getContext(), BreakdownActivity.class);
        intent.putExtras(BreakdownActivity.createArguments(breakdownData));

        getContext().startActivity(intent);
      }
    });
  }
}
