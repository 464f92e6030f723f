/*
 * Groups the sleep amount, heart rate and respiration sections, stacked vertically with a 10dp gap
 * under each, and passes each session to all three. Each child decides for itself whether to hide
 * for missing readings.
 */
package com.alvatia.alvatia.ui.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvatia.alvatia.DisplayUtils;
import com.alvatia.alvatia.R;
import com.alvatia.framework.measurement.StoredSessionData;

import java.util.ArrayList;
import java.util.List;

public class SleepStatisticsView extends CalendarSection {
  private List<CalendarSection> sections;

  public SleepStatisticsView(Context context) {
    super(context);
  }

  @Override
  protected View createView(LayoutInflater inflater) {
    View view = inflater.inflate(R.layout.view_sleep_statistics, null);
    ViewGroup container = (ViewGroup) view.findViewById(R.id.sleep_statistics_container);

    // sections is filled only here, so bindData relies on createView having run first.
    sections = new ArrayList<>();
    sections.add(new SleepAmountStatsView(getContext()));
    sections.add(new HeartRateStatsView(getContext()));
    sections.add(new RespirationStatsView(getContext()));

    int sectionMargin = (int) DisplayUtils.dpToPx(10, getContext());
    for (CalendarSection section : sections) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      // Each child gets the full width, its own height and a bottom margin only.
      params.setMargins(0, 0, 0, sectionMargin);

      section.getView().setLayoutParams(params);

      container.addView(section.getView());
    }

    return view;
  }

  @Override
  public void bindData(StoredSessionData data) {
    for (CalendarSection section : sections) {
      section.bindData(data);
    }
  }
}
