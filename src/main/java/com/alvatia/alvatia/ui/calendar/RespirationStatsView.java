/*
 * Shows the average respiration rate of a stored session to one decimal, using the default
 * locale's format, with a 5 to 95 score bar and a label comparing it with the short-term average.
 * The section hides itself when the average rate is missing. Without a short-term average the rate
 * is compared with itself, which gives score 50 and the usual-level label.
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

public class RespirationStatsView extends CalendarSection {
  public RespirationStatsView(Context context) {
    super(context);
  }

  @Override
  protected View createView(LayoutInflater inflater) {
    return inflater.inflate(R.layout.view_respiration, null);
  }

  @Override
  public void bindData(StoredSessionData data) {
    Reading readingRespirationRate = data.getValue("average_respiration_rate");
    if (readingRespirationRate == null) {
      getView().setVisibility(View.GONE);
      return;
    }
    float respirationRate = readingRespirationRate.getValue();

    Reading readingSTRespirationRate = data.getValue("short_term_average_respiration_rate");
    float shortTermAverageRespirationRate = readingSTRespirationRate != null ? readingSTRespirationRate.getValue() : respirationRate;

    getView().setVisibility(View.VISIBLE);

    ((TextView) getView().findViewById(R.id.respiration_value)).setText(String.format("%.1f", respirationRate));

    int score = computeScore(respirationRate, shortTermAverageRespirationRate);
    SleepStatsProgressBar progressBar = (SleepStatsProgressBar) getView().findViewById(R.id.progress_bar);
    progressBar.setProgressColor(0xFF9E67C3);
    progressBar.setMax(100);
    progressBar.setProgress(score);

    ((TextView) getView().findViewById(R.id.respiration_rate_label)).setText(labelFor(respirationRate, shortTermAverageRespirationRate));
  }

  public static int computeScore(float respirationRate, float shortTermAverageRespirationRate) {
    // Each breath per minute of difference moves the score 10 points from 50; the result is
    // clamped to 5 to 95 and rounded half up. A rate of 15.0 against 14.0 gives 60, and 9.0
    // against 14.0 gives 0, raised to 5.
    float score = (respirationRate - shortTermAverageRespirationRate) / 5 * 50 + 50;

    score = Math.min(95, Math.max(5, score));
    return (int) Math.floor(score + .5);
  }

  public static int labelFor(float respirationRate, float shortTermAverageRespirationRate) {
    // Tested in order: more than 2.5 below the short-term average is lower than usual, more than
    // 1.0 below is a little lower, within 1.0 either way is usual, up to 2.5 above is a little
    // higher, and beyond that the default of higher than usual stands. For example, 16.0 against
    // 14.0 is a little higher.
    int labelResId = R.string.rate_higher_than_usual;

    if (respirationRate < (shortTermAverageRespirationRate - 2.5f)) {
      labelResId = R.string.rate_lower_than_usual;
    }
    else if (respirationRate < (shortTermAverageRespirationRate - 1.0f)) {
      labelResId = R.string.rate_a_little_lower;
    }
    else if (respirationRate <= (shortTermAverageRespirationRate + 1.0f)) {
      labelResId = R.string.rate_usual_level;
    }
    else if (respirationRate <= (shortTermAverageRespirationRate + 2.5f)) {
      labelResId = R.string.rate_a_little_higher;
    }

    return labelResId;
  }
}
