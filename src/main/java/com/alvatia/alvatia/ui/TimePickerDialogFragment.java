/*
 * Dialog fragment that shows a TimePicker seeded with an hour, minute and 12/24-hour mode taken
 * from its arguments, and reports the result by system broadcast instead of a callback. Done
 * broadcasts the time-changed action with the picked hour and minute as extras, and cancel
 * broadcasts the cancel action. show() commits while allowing state loss.
 */
package com.alvatia.alvatia.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import com.alvatia.alvatia.R;

public class TimePickerDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener {

    int hour;
    int minute;
    boolean is24Hour;
    private TimePicker timePicker;

    /**
     * Arguments are stored in the Bundle so they survive the fragment being recreated; onCreate
     * reads them back.
     */
    public static TimePickerDialogFragment newInstance(int hour, int minute, boolean is24Hour) {
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minute);
        args.putBoolean("is24hour", is24Hour);
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: hour 0, minute 0 and 12-hour mode.
        if (getArguments() != null) {
            hour = getArguments().getInt("hour");
            minute = getArguments().getInt("minute");
            is24Hour = getArguments().getBoolean("is24hour");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        alertDialogBuilder.setIcon(0);
        alertDialogBuilder.setTitle(R.string.time_picker_dialog_title);
        alertDialogBuilder.setPositiveButton(getString(R.string.date_time_done), this);

        View layout = LayoutInflater.from(getActivity()).inflate(R.layout.time_picker_dialog, null);
        timePicker = (TimePicker) layout.findViewById(R.id.time_picker);
        timePicker.setIs24HourView(is24Hour);

        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);

        alertDialogBuilder.setView(layout);

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnCancelListener(this);
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Clearing focus makes the picker take in any value still being typed before
        // getCurrentHour and getCurrentMinute are read.
        timePicker.clearFocus();

        Intent intent = new Intent();
        intent.putExtra("hour", timePicker.getCurrentHour());
        intent.putExtra("minute", timePicker.getCurrentMinute());

        intent.setAction("com.alvatia.alvatia.ui.TimePickerDialog.ACTION_TIME_CHANGED");
        // Goes out as a broadcast, so the listening component must register a receiver for this
        // action.
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Intent intent = new Intent();
        intent.setAction("com.alvatia.alvatia.ui.TimePickerDialog.ACTION_CANCELED");
        getActivity().sendBroadcast(intent);
    }

    /**
     * Adds the fragment by hand and commits with commitAllowingStateLoss, so it does not throw
     * when shown after the activity has saved its state; in that case the dialog may be missing
     * when the activity is restored.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
