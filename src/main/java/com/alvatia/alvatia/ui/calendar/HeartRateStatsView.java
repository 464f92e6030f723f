/*
 * Shows the resting heart rate of a stored session, rounded to whole beats, with a 5 to 95 score
 * bar and a label comparing it with the short-term resting rate, and passes the whole session to a
 * heart-rate curve. The section hides itself when the session has no resting rate. A missing
 * short-term rate falls back to the resting rate, which gives score 50 and the usual-level label.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.heartrate.HeartRateCurveView;
import com.alvatia.alvatia.ui.view.SleepStatsProgressBar;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.Reading;

public class HeartRateStatsView extends CalendarSection {
  public HeartRateStatsView(Context context) {
    super(context);
  }

  @Override
  protected View createView(LayoutInflater inflater) {
    return inflater.inflate(R.layout.view_heart_rate, null);
  }

  @Override
  public void bindData(StoredSessionData data) {
    Reading readingRestingHeartRate = data.getValue("resting_heart_rate");
    if (readingRestingHeartRate == null) {
      getView().setVisibility(View.GONE);
      return;
    }
    float restingHeartRate = readingRestingHeartRate.getValue();

    Reading readingSTRestingHeartRate = data.getValue("short_term_resting_heart_rate");
    float shortTermHeartRate = readingSTRestingHeartRate != null ? readingSTRestingHeartRate.getValue() : restingHeartRate;

    getView().setVisibility(View.VISIBLE);

    // Rounds half up, so 61.5 shows as 62.
    int heartRate = (int) Math.floor(restingHeartRate + .5);
    ((TextView) getView().findViewById(R.id.bpm_value)).setText(String.valueOf(heartRate));

    int score = computeScore(restingHeartRate, shortTermHeartRate);
    SleepStatsProgressBar progressBar = (SleepStatsProgressBar) getView().findViewById(R.id.progress_bar);
    progressBar.setProgressColor(0xFFF54E4C);
    progressBar.setMax(100);
    progressBar.setProgress(score);

    ((TextView) getView().findViewById(R.id.heart_rate_label)).setText(labelFor(restingHeartRate, shortTermHeartRate));

    HeartRateCurveView curveView = (HeartRateCurveView) getView().findViewById(R.id.heart_rate_curve);
    //noinspection ConstantConditions
    curveView.setData(data);
    curveView.invalidate();
  }

  public static int computeScore(float restingHeartRate, float shortTermHeartRate) {
    // Each beat per minute of difference moves the score 5 points from 50; the result is clamped
    // to 5 to 95 and rounded. Resting 58 against short-term 60 gives 40, and 70 against 60 gives
    // 100, clamped to 95.
    float score = (restingHeartRate - shortTermHeartRate) / 10 * 50 + 50;

    score = Math.min(95, Math.max(5, score));
    return (int) Math.floor(score + .5);
  }

  public static int labelFor(float restingHeartRate, float shortTermHeartRate) {
    // Checked from the low end upward: more than 5 below the short-term rate is lower than usual,
    // more than 2 below is a little lower, within 2 either way is usual, up to 5 above is a little
    // higher, and anything beyond keeps the default of higher than usual. For example, 63 against
    // 60 is a little higher.
    int labelResId = R.string.rate_higher_than_usual;

    if (restingHeartRate < (shortTermHeartRate - 5)) {
      labelResId = R.string.rate_lower_than_usual;
    }
    else if (restingHeartRate < (shortTermHeartRate - 2)) {
      labelResId = R.string.rate_a_little_lower;
    }
    else if (restingHeartRate <= (shortTermHeartRate + 2)) {
      labelResId = R.string.rate_usual_level;
    }
    else if (restingHeartRate <= (shortTermHeartRate + 5)) {
      labelResId = R.string.rate_a_little_higher;
    }

    return labelResId;
  }
}
