/*
 * Launcher hub that decides where the app goes on start. When no measurement is running it first
 * closes leftover measurement sessions using the user's sleep goal. If an analysis has started or
 * has reported an error, it moves to MeasurementActivity; otherwise it shows the welcome flow in
 * CloudActivity or the main layout with a CalendarFragment. When CloudActivity returns, the
 * activity restarts itself with its original intent so this choice is made again.
 */
package com.alvatia.alvatia.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.alvatia.alvatia.AppServices;
import com.alvatia.alvatia.AlvatiaService;
import com.alvatia.alvatia.R;
import com.alvatia.alvatia.model.UserSettings;
import com.alvatia.alvatia.ui.calendar.CalendarFragment;
import com.alvatia.alvatia.ui.cloud.CloudActivity;
import com.alvatia.alvatia.ui.measurement.MeasurementActivity;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.measurement.MeasurementManager;
import com.alvatia.framework.analysis.SleepSettings;
import com.alvatia.framework.data.DataException;
import com.facebook.Session;

public class MainActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MeasurementManager measurementManager = AppServices.getMeasurementManager();

        if (!measurementManager.isRunning()) {
            // The sleep goal from stored personal info sets up the settings used to close any
            // sessions still left open.
            int sleepGoal = AppServices.getUserDataStorage().loadPersonalInfo().getSleepTimeGoal();
            SleepSettings sleepSettings = new SleepSettings(sleepGoal);
            try {
                measurementManager.closeOpenSessions(sleepSettings);
            } catch (DataException e) {
                // A failure to close sessions is logged and startup continues.
                Logger.error(e);
            }
        }
        MeasurementManager.ErrorType analysisError = AlvatiaService.getAnalysisError();
        if (measurementManager.isAnalysisStarted() || analysisError != MeasurementManager.ErrorType.NONE) {
            Intent launchMeasurementActivity = new Intent(this, MeasurementActivity.class);
            startActivity(launchMeasurementActivity);
            finish();
        } else {
            UserSettings userSettings = AppServices.getUserSettings();
            if (userSettings.getShouldShowWelcomeScreen()) {
                // Request code 0 is what onActivityResult uses to recognise a return from
                // CloudActivity.
                startActivityForResult(new Intent(this, CloudActivity.class), 0);
            } else {
                setContentView(R.layout.activity_main);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Adds the calendar only when it is not already present, so a recreated activity,
                // whose fragments are restored, does not stack a second copy.
                if (getSupportFragmentManager().findFragmentByTag("com.alvatia.alvatia.ui.calendar.CalendarFragment.TAG") == null) {
                    ft.add(R.id.container, new CalendarFragment(), "com.alvatia.alvatia.ui.calendar.CalendarFragment.TAG");
                }
                ft.commit();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) { // CloudActivity
            // Relaunches with the same intent so onCreate runs again and reads the updated welcome
            // flag.
            Intent launch = getIntent();
            finish();
            startActivity(launch);
        }
        // Every result is also passed to the active Facebook session, if there is one, so that its
        // login flow can complete.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
        }
    }
}
