/*
 * Keeps the alarm views in step with two stores that must agree: the shared SmartAlarmController
 * from AlarmRegistry and the per-clock values in UserSettings. Every change writes the setting
 * first, then the controller, then calls updateSmartAlarm, and updateViews redraws from both
 * stores. Broadcasts from the time picker and the alarm reach the fragment only between onResume
 * and onPause.
 */
package com.alvatia.alvatia.ui.measurement;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.BroadcastReceiverProxy;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.alarm.AlarmRegistry;
import com.alvatia.alvatia.alarm.AlarmSettings;
import com.alvatia.alvatia.alarm.AndroidAlarmPlayer;
import com.alvatia.alvatia.alarm.SmartAlarmController;
import com.alvatia.alvatia.alarm.TimeOfDay;
import com.alvatia.alvatia.model.UserSettings;
import com.alvatia.alvatia.ui.BaseFragment;
import com.alvatia.alvatia.ui.TimePickerDialogFragment;

import java.util.Calendar;

/**
 * The measurement screen's alarm part: the alarm clock (its sound, time and smart setting, kept
 * per clock in UserSettings), the alarm and smart alarm switches, and the button that ends the
 * night. Switching the alarm on or tapping its time opens the time picker; Done sets the time and
 * starts the alarm, Cancel leaves the alarm as it was.
 */
public class AlarmClockChooserFragment extends BaseFragment {
	/**
	 * Static, so every instance listens for the same three actions: a picked time, a cancelled
	 * picker and an alarm event.
	 */
	private static final IntentFilter eventFilter = new IntentFilter();

	static {
		eventFilter.addAction("com.alvatia.alvatia.ui.TimePickerDialog.ACTION_TIME_CHANGED");
		eventFilter.addAction("com.alvatia.alvatia.ui.TimePickerDialog.ACTION_CANCELED");
		eventFilter.addAction("com.alvatia.alvatia.alarm.Alarm.action.ALARM_EVENT_OCCURRED");
	}

	private TextView alarmTime;
	private Spinner alarmClock;
	private CompoundButton alarmSwitch;
	private CompoundButton smartAlarmSwitch;

	/**
	 * Only a picked time changes anything; a cancel or an alarm event just redraws, and that
	 * redraw unchecks the alarm switch again if the user checked it and then cancelled the picker.
	 */
	private final BroadcastReceiverProxy eventReceiver = new BroadcastReceiverProxy() {
		@Override
		public void handleReceive(Context context, Intent intent) {
			if ("com.alvatia.alvatia.ui.TimePickerDialog.ACTION_TIME_CHANGED".equals(intent.getAction())) {
				// A missing hour or minute extra reads as 0.
				startAlarm(new TimeOfDay(intent.getIntExtra("hour", 0), intent.getIntExtra("minute", 0)));
			}
			updateViews();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_alarm_clock_chooser, container, false);

		alarmTime = (TextView) view.findViewById(R.id.alarm_time);
		alarmTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimePicker();
			}
		});

		alarmSwitch = (CompoundButton) view.findViewById(R.id.alarm_enabled);
		alarmSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click has already flipped the switch; checking it only opens the picker, and
				// the alarm starts later, when the picked time is broadcast.
				if (alarmSwitch.isChecked()) {
					showTimePicker();
				} else {
					AlarmRegistry.getInstance().stop();
				}
			}
		});

		smartAlarmSwitch = (CompoundButton) view.findViewById(R.id.smart_alarm);
		smartAlarmSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserSettings settings = AppServices.getUserSettings();
				// The smart setting is stored for whichever clock is selected at the moment of the
				// click.
				settings.setSmartAlarmSetting(settings.getAlarmClockPosition(), smartAlarmSwitch.isChecked());
				updateSmartAlarm();
			}
		});

		alarmClock = (Spinner) view.findViewById(R.id.alarm_clock);
		alarmClock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
				// The spinner also reports the selection it starts with.
				if (position != AppServices.getUserSettings().getAlarmClockPosition()) {
					selectAlarmClock(position);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		view.findViewById(R.id.btn_stop_measuring).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlarmRegistry.getInstance().stop();
				// The analysis then ends the measurement screen.
				AppServices.getMeasurementManager().stop();
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered before the redraw, so changes made while paused show now and later ones
		// arrive as broadcasts.
		eventReceiver.register(getActivity(), eventFilter);
		updateViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered from the same activity it was registered with.
		eventReceiver.unregister(getActivity());
	}

	private void showTimePicker() {
		// The picker opens on the controller's current time, not on the time stored for the clock.
		TimeOfDay time = AlarmRegistry.getInstance().getAlarmTime();
		TimePickerDialogFragment.newInstance(time.hour, time.minute, DateFormat.is24HourFormat(getActivity()))
				.show(getFragmentManager(), "com.alvatia.alvatia.ui.TimePickerDialogFragment.TAG");
	}

	/**
	 * The time is kept for the current alarm clock.
	 */
	private void startAlarm(TimeOfDay time) {
		UserSettings settings = AppServices.getUserSettings();
		settings.setAlarmTime(settings.getAlarmClockPosition(), time);

		SmartAlarmController alarm = AlarmRegistry.getInstance();
		alarm.setAlarmTime(time);
		alarm.start();
		updateSmartAlarm();
	}

	/**
	 * The clock's sound, snooze and time replace the alarm's, also while it is on.
	 */
	private void selectAlarmClock(int position) {
		UserSettings settings = AppServices.getUserSettings();
		// Stored first, so when updateViews sets the spinner to this position the listener sees it
		// equal and does not call selectAlarmClock again.
		settings.setAlarmClockPosition(position);

		SmartAlarmController alarm = AlarmRegistry.getInstance();
		// The player gets the application context rather than the activity.
		alarm.setPlayer(new AndroidAlarmPlayer(getActivity().getApplicationContext(), settings.getAlarmRawResId(position)));
		alarm.setSettings(new AlarmSettings(settings.getSnoozeDuration(position), settings.getAlarmDurationInSeconds(position),
				getResources().getInteger(R.integer.alarm_max_auto_snooze_count)));
		alarm.setAlarmTime(settings.getAlarmTime(position));
		updateSmartAlarm();
		updateViews();
	}

	/**
	 * The smart alarm runs only while the alarm is on and a night is measured.
	 */
	private void updateSmartAlarm() {
		UserSettings settings = AppServices.getUserSettings();
		// Starts the smart alarm whenever the current clock's setting is on, without checking here
		// whether the alarm itself is active.
		if (settings.isSmartAlarmSetting(settings.getAlarmClockPosition())) {
			AlarmRegistry.getInstance().startSmartAlarm();
		} else {
			AlarmRegistry.getInstance().stopSmartAlarm();
		}
	}

	private void updateViews() {
		UserSettings settings = AppServices.getUserSettings();
		SmartAlarmController alarm = AlarmRegistry.getInstance();

		// Today's date with the alarm's hour and minute; only the time part is formatted, in the
		// user's 12 or 24 hour style.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, alarm.getAlarmTime().hour);
		calendar.set(Calendar.MINUTE, alarm.getAlarmTime().minute);
		alarmTime.setText(DateFormat.getTimeFormat(getActivity()).format(calendar.getTime()));

		alarmClock.setSelection(settings.getAlarmClockPosition());
		// Follows the controller's real state, not the last click.
		alarmSwitch.setChecked(alarm.isActive());
		smartAlarmSwitch.setChecked(settings.isSmartAlarmSetting(settings.getAlarmClockPosition()));
	}
}
