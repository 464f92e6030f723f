/*
 * Full-screen ringing-alarm screen that shows the alarm time and lets the user dismiss the alarm
 * by swiping or snooze it by tapping or pressing back. It reads and drives the shared
 * AlarmController from AlarmRegistry. A broadcast receiver for alarm events refreshes the
 * displayed time and closes the screen once the controller is no longer ringing. A horizontal
 * scroll view holds two pages, each sized to the whole screen, and a black tint fades as the view
 * scrolls.
 */
package com.alvatia.alvatia.ui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvatia.alvatia.BroadcastReceiverProxy;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.alarm.AlarmController;
import com.alvatia.alvatia.alarm.AlarmRegistry;
import com.alvatia.alvatia.ui.view.AlarmDismissScrollView;

import java.text.DecimalFormat;

public class AlarmDismissActivity extends BaseFragmentActivity {

    /**
     * Any alarm event broadcast triggers updateTime, which either refreshes the clock or finishes
     * the activity.
     */
    private static final IntentFilter alarmEventFilter = new IntentFilter("com.alvatia.alvatia.alarm.Alarm.action.ALARM_EVENT_OCCURRED");

    private AlarmController controller;
    private View snoozeView;
    private View tintView;
    private int screenWidth;
    /**
     * Makes onResume size the snooze view only once per activity instance.
     */
    private boolean sizeApplied;

    private BroadcastReceiverProxy alarmReceiver = new BroadcastReceiverProxy() {

        @Override
        public void handleReceive(Context context, Intent intent) {
            updateTime();
        }
    };

    /**
     * These flags wake the device, keep the screen on and show the activity above the lock screen,
     * so the alarm is visible without unlocking.
     */
    @Override
    public void onAttachedToWindow() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                             WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_dismiss);

        controller = AlarmRegistry.getInstance();
        snoozeView = findViewById(R.id.snooze_view);
        tintView = findViewById(R.id.tint);

        // Handles the launch intent before any views are wired, so a launch that carries the
        // dismiss extra dismisses straight away.
        handleIntent(getIntent());

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // Both pages get the full screen size, so the scroll view holds exactly two screen widths
        // of content.
        View transparentPage = findViewById(R.id.transparent_page);
        transparentPage.setLayoutParams(new LinearLayout.LayoutParams(size.x, size.y));
        View contentPage = findViewById(R.id.content_page);
        contentPage.setLayoutParams(new LinearLayout.LayoutParams(size.x, size.y));

        AlarmDismissScrollView alarmDismissScreen = (AlarmDismissScrollView) findViewById(R.id.alarm_dismiss_screen);
        alarmDismissScreen.setListener(new AlarmDismissScrollView.DismissListener() {

            @Override
            public void onDismiss() {
                dismiss();
            }
        });
        alarmDismissScreen.setOnScrollChangedListener(new AlarmDismissScrollView.OnScrollChangedListener() {

            @Override
            public void onScrollChanged(int x, int y, int oldX, int oldY) {
                // Alpha falls linearly with scroll x: x = 0 gives 255 (opaque black), x =
                // screenWidth/2 gives 127, and x = screenWidth gives 0.
                int alpha = (int) ((screenWidth - x) * 255d / screenWidth);
                tintView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
            }
        });
        snoozeView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                snooze();
            }
        });

        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        alarmReceiver.register(this, alarmEventFilter);
        updateTime();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!sizeApplied) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) snoozeView.getLayoutParams();
            // The snooze target is 80% of the screen width and 30% of its height; on a 1080×1920
            // display that is 864×576.
            layoutParams.width = (int) (size.x * 0.8);
            layoutParams.height = (int) (size.y * 0.3);
            snoozeView.setLayoutParams(layoutParams);
            sizeApplied = true;
        }
    }

    @Override
    public void onBackPressed() {
        // Back also snoozes the alarm, after the default back handling has run.
        super.onBackPressed();
        snooze();
    }

    private void handleIntent(Intent intent) {
        // The dismiss extra lets another component end the alarm through this activity, either at
        // launch or later through onNewIntent.
        if (intent != null && intent.getBooleanExtra("com.alvatia.alvatia.ui.AlarmDismissActivity.extra.DISMISS", false)) {
            dismiss();
        }
    }

    private void updateTime() {
        // finish() does not return early, so the labels are still filled in from the controller's
        // next alarm time.
        if (!controller.isRinging()) {
            finish();
        }
        int minutes = controller.getNextAlarmTime().minute;
        DecimalFormat minuteFormat = new DecimalFormat("00");
        int hours;
        String ampm = "";
        DecimalFormat hourFormat;
        // In 24-hour mode the hour is zero-padded with no AM/PM label, for example "07"; in
        // 12-hour mode it is unpadded and followed by AM or PM, for example "7" and "AM".
        if (DateFormat.is24HourFormat(this)) {
            hours = controller.getNextAlarmTime().hour;
            hourFormat = new DecimalFormat("00");
        } else {
            hours = controller.getNextAlarmTime().getHour12();
            ampm = controller.getNextAlarmTime().isAm() ? "AM" : "PM";
            hourFormat = new DecimalFormat("0");
        }
        ((TextView) findViewById(R.id.hours)).setText(hourFormat.format(hours));
        ((TextView) findViewById(R.id.minutes)).setText(minuteFormat.format(minutes));
        ((TextView) findViewById(R.id.am_pm)).setText(ampm);
    }

    private void snooze() {
        controller.snooze();
    }

    private void dismiss() {
        controller.dismiss();
    }

    @Override
    public void onDestroy() {
        alarmReceiver.unregister(this);
        super.onDestroy();
    }

}
