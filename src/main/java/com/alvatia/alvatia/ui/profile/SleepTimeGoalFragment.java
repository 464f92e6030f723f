/*
 * Lets the user set a nightly sleep goal on a seek bar, in five-minute steps between hour limits
 * taken from resources, above an evenly spaced hour scale. Every move of the bar converts the step
 * to minutes, updates the label and saves the goal in seconds to the personal info. In onDestroy,
 * the goal read at construction is compared with the stored one, so a change is logged once per
 * fragment rather than once per step.
 */
package com.alvatia.alvatia.ui.profile;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.alvatia.ui.view.GothamRoundedBookTextView;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.user.PersonalInfo;

public class SleepTimeGoalFragment extends BaseFragment {

    /**
     * The stored goal, in seconds, at the time this instance was constructed.
     */
    private int initialGoalSeconds;

    public SleepTimeGoalFragment() {
        initialGoalSeconds = AppServices.getUserDataStorage().loadPersonalInfo().getSleepTimeGoal();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_sleep_time_goal, container, false);

        final int minHours = getResources().getInteger(R.integer.min_sleep_time_goal_in_hours);
        final int maxHours = getResources().getInteger(R.integer.max_sleep_time_goal_in_hours);
        // The stored goal is in seconds; this screen works in minutes.
        int sleepTimeGoalInMinutes = AppServices.getUserDataStorage().loadPersonalInfo().getSleepTimeGoal() / 60;

        LinearLayout layout = (LinearLayout) view.findViewById(R.id.time_scale);

        for (int i = minHours; i <= maxHours; ++i) {
            GothamRoundedBookTextView textView = new GothamRoundedBookTextView(getActivity());
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size_medium));
            textView.setText(getString(R.string.format_hour, i));
            textView.setTextColor(Color.WHITE);
            layout.addView(textView);

            // A zero-width spacer with weight 1 between labels spreads them evenly across the row.
            // No spacer follows the last label, so that label sits at the end.
            if (i != maxHours) {
                View dummyView = new View(getActivity());
                layout.addView(dummyView, new LinearLayout.LayoutParams(0, 0, 1f));
            }
        }

        final TextView sleepTimeGoalTextView = (TextView) view.findViewById(R.id.sleep_time_goal);
        int hours = sleepTimeGoalInMinutes / 60;
        int minutes = sleepTimeGoalInMinutes % 60;
        sleepTimeGoalTextView.setText(getString(R.string.format_sleep_time, hours, minutes));

        // One seek bar step is five minutes
        SeekBar seekBar = (SeekBar) view.findViewById(R.id.seek_bar_sleep_time);
        // Example with limits of 5 and 10 hours: max is 5 * 60 / 5 = 60 steps, and a 7 h 30 goal
        // gives progress (450 - 300) / 5 = 30. Integer division drops minutes that are not a
        // multiple of five.
        seekBar.setMax((maxHours - minHours) * 60 / 5);
        seekBar.setProgress((sleepTimeGoalInMinutes - minHours * 60) / 5);

        // The listener is attached after setProgress, so the initial position does not trigger a
        // save.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Reverses the mapping above: progress 30 gives 300 + 150 = 450 minutes, shown as
                // 7 and 30 and saved as 27000 seconds. The fromUser flag is ignored, so every
                // progress change is saved.
                int newSleepTimeGoalInMinutes = minHours * 60 + progress * 5;
                int hours = newSleepTimeGoalInMinutes / 60;
                int minutes = newSleepTimeGoalInMinutes % 60;
                sleepTimeGoalTextView.setText(getString(R.string.format_sleep_time, hours, minutes));
                PersonalInfo personalInfo = AppServices.getUserDataStorage().loadPersonalInfo();
                personalInfo.setSleepTimeGoal(newSleepTimeGoalInMinutes * 60);
                AppServices.getUserDataStorage().savePersonalInfo(personalInfo);
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        int currentGoalSeconds = AppServices.getUserDataStorage().loadPersonalInfo().getSleepTimeGoal();
        if (currentGoalSeconds != initialGoalSeconds) {
            LogFacade.logEvent("Sleep goal", new LogFacade.Attribute("new_goal", currentGoalSeconds));
        }
    }
}
