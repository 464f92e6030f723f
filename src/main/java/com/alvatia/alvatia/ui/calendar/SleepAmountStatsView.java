/*
 * Shows total sleep for a session as hours and minutes, adding stage_duration_R to
 * stage_duration_S when that reading exists. It also shows the share of sleep_time_target reached,
 * as a rounded percentage on a progress bar and as text. The section is hidden unless
 * stage_duration_S and sleep_time_target are both present.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.view.SleepStatsProgressBar;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.Reading;

public class SleepAmountStatsView extends CalendarSection {
  public SleepAmountStatsView(Context context) {
    super(context);
  }

  @Override
  protected View createView(LayoutInflater inflater) {
    return inflater.inflate(R.layout.view_sleep_amount, null);
  }

  @Override
  public void bindData(StoredSessionData data) {
    Reading lightSleepReading = data.getValue("stage_duration_S");
    Reading deepSleepReading = data.getValue("stage_duration_R");
    Reading sleepTimeTargetReading = data.getValue("sleep_time_target");

    if (lightSleepReading == null || sleepTimeTargetReading == null) {
      getView().setVisibility(View.GONE);
      return;
    }
    getView().setVisibility(View.VISIBLE);

    float sleepDuration = lightSleepReading.getValue();

    // Deep sleep duration is sometimes null
    if (deepSleepReading != null) {
      sleepDuration += deepSleepReading.getValue();
    }

    // The cast applies before the division, so whole seconds are split: 27000 gives 7 hours, and
    // 27000 % 3600 = 1800, divided by 60, gives 30 minutes.
    int hours = (int) sleepDuration / 3600;
    int minutes = (int) sleepDuration % 3600 / 60;

    // Rounded half up; 27000 against a target of 28800 gives 93.75, shown as 94%.
    int percentage = (int) Math.floor(sleepDuration * 100d / sleepTimeTargetReading.getValue() + .5);

    ((TextView) getView().findViewById(R.id.hours)).setText(String.valueOf(hours));
    ((TextView) getView().findViewById(R.id.minutes)).setText(String.valueOf(minutes));

    SleepStatsProgressBar progressBar = (SleepStatsProgressBar) getView().findViewById(R.id.progress_bar);
    progressBar.setProgressColor(0xFF5DB3CE);
    progressBar.setMax(100);
    progressBar.setProgress(percentage);

    ((TextView) getView().findViewById(R.id.sleep_goal_percentage)).setText(percentage + "%");
  }

}
