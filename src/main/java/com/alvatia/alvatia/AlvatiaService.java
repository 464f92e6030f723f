/*
 * Runs as a sticky started service that listens for global measurement, reconnect, alarm and
 * refresh broadcasts. It re-sends the measurement and reconnect events under its own action names
 * through LocalBroadcastManager, and after every event decides whether to hold a foreground
 * notification. The notification is kept while a measurement runs, an alarm is active or an
 * analysis error is pending, and is rebuilt from scratch each time from the alarm state, the
 * measurement manager and the static analysis error. When an analysis finishes with a sleep date,
 * it saves tips for that day if none exist yet and then starts a cloud sync.
 */
package com.alvatia.alvatia;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;

import com.alvatia.alvatia.alarm.AlarmController;
import com.alvatia.alvatia.alarm.AlarmRegistry;
import com.alvatia.alvatia.ui.AlarmDismissActivity;
import com.alvatia.alvatia.ui.MainActivity;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.codec.LogFacade.Attribute;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.measurement.MeasurementManager;
import com.alvatia.framework.measurement.Rating;
import com.alvatia.framework.measurement.StoredSessionData;
import com.alvatia.framework.data.DataException;
import com.alvatia.framework.tips.TipAudience;
import com.alvatia.framework.tips.TipSelection;
import com.alvatia.framework.tips.TipStorageException;
import com.alvatia.framework.user.PersonalInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the measurement and alarm notification in the foreground and relays
 * measurement events to local listeners.
 */
public class AlvatiaService extends Service {

    /**
     * Shared across instances and read by other components; all access goes through the
     * synchronized static accessors, so the refresh path and the readers use one lock. NONE means
     * no error is pending and lets the notification be dropped.
     */
    private static MeasurementManager.ErrorType analysisError = MeasurementManager.ErrorType.NONE;

    /**
     * Taken from AlarmRegistry in onCreate; every notification step reads ringing, snoozing,
     * active and next alarm time from it, so it must be set before the first event arrives.
     */
    private AlarmController alarmState;

    /**
     * Set only by onAnalysisStarted and cleared by every finish, so a finish that arrives without
     * a matching start in this service instance leaves the stored error untouched.
     */
    private boolean analysisRunning;

    /**
     * Registered for the global actions in onCreate; only four actions are relayed, but every
     * non-null action, including the refresh and alarm ones, falls through to
     * updateForegroundState.
     */
    private BroadcastReceiverProxy eventReceiver = new BroadcastReceiverProxy() {

        @Override
        public void handleReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals("com.alvatia.framework.measurement.MeasurementManager.action.ANALYSIS_DID_START")) {
                    onAnalysisStarted(intent);
                } else if (action.equals("com.alvatia.framework.measurement.MeasurementManager.action.ANALYSIS_DID_FINISH")) {
                    onAnalysisFinished(intent);
                } else if (action.equals("com.alvatia.framework.measurement.MeasurementManager.action.RECONNECT_DID_START")) {
                    onReconnectStarted(intent);
                } else if (action.equals("com.alvatia.framework.measurement.MeasurementManager.action.RECONNECT_DID_FINISH")) {
                    onReconnectFinished(intent);
                }

                // Runs after the relay so the notification reflects the state the handlers just
                // changed; for an alarm event this is also where handleAlarmEvent is reached.
                updateForegroundState(intent);
            }
        }
    };

    /**
     * Volatile rather than guarded by the class lock; written only from onAnalysisFinished and
     * null until the first finished analysis that carries a sleep date.
     */
    private static volatile CalendarDate currentSleepDate = null;

    public synchronized static MeasurementManager.ErrorType getAnalysisError() {
        return analysisError;
    }

    /**
     * Clears the error first so that, when the REFRESH broadcast reaches the receiver,
     * updateForegroundState can drop the notification if nothing is measuring or alarming. The
     * broadcast is global, matching how the receiver is registered.
     */
    public synchronized static void requestRefresh(Context context) {
        analysisError = MeasurementManager.ErrorType.NONE;
        Intent updateIntent = new Intent("com.alvatia.alvatia.AlvatiaService.action.REFRESH");
        context.sendBroadcast(updateIntent);
    }

    public static CalendarDate getCurrentSleepDate() {
        return currentSleepDate;
    }

    private synchronized static void setAnalysisError(MeasurementManager.ErrorType analysisError) {
        AlvatiaService.analysisError = analysisError;
    }

    private static void setCurrentSleepDate(CalendarDate sleepDate) {
        currentSleepDate = sleepDate;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        alarmState = AlarmRegistry.getInstance();

        //Set measurement analysis status change listeners
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.alvatia.alvatia.AlvatiaService.action.REFRESH");
        filter.addAction("com.alvatia.alvatia.alarm.Alarm.action.ALARM_EVENT_OCCURRED");
        filter.addAction("com.alvatia.framework.measurement.MeasurementManager.action.ANALYSIS_DID_START");
        filter.addAction("com.alvatia.framework.measurement.MeasurementManager.action.ANALYSIS_DID_FINISH");
        filter.addAction("com.alvatia.framework.measurement.MeasurementManager.action.RECONNECT_DID_START");
        filter.addAction("com.alvatia.framework.measurement.MeasurementManager.action.RECONNECT_DID_FINISH");
        // Must be balanced by the unregister in onDestroy; the proxy ignores anything delivered
        // after that.
        eventReceiver.register(this, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventReceiver.unregister(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent;
        // updateForegroundState accepts null and then only recomputes the notification from
        // current state.
        updateForegroundState(intent);
        return START_STICKY;
    }

    /**
     * Sets the measurement errorType and status states and sends an intent that measurement started
     */
    private void onAnalysisStarted(final Intent intent) {
        LogFacade.logEvent("Measuring");

        //Reset any errors
        setAnalysisError(MeasurementManager.ErrorType.NONE);

        //set measurement state
        analysisRunning = true;

        // Broad cast event
        intent.setAction("com.alvatia.alvatia.AlvatiaService.action.ANALYSIS_DID_START");
        // The incoming intent is reused with only its action replaced, so the measurement
        // manager's extras reach local listeners unchanged.
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }

    /**
     * Sets the measurement errorType and status states and sends an intent that measurement finished
     */
    private void onAnalysisFinished(Intent intent) {
        //Set current errorType
        if (analysisRunning) {
            // The error extra is read only when this service saw the matching start, and is stored
            // as the extra gives it.
            MeasurementManager.ErrorType type = (MeasurementManager.ErrorType) intent
                    .getSerializableExtra("com.alvatia.framework.measurement.MeasurementManager.extra.ANALYSIS_ERROR");
            setAnalysisError(type);
        }

        // Only a finish carrying a sleep date leads to tip selection and a cloud sync; without it
        // the handler just clears the running flag and relays.
        if (intent.hasExtra("com.alvatia.framework.measurement.MeasurementManager.extra.SLEEP_DATE")) {
            int sleepDateRaw = intent.getIntExtra("com.alvatia.framework.measurement.MeasurementManager.extra.SLEEP_DATE", -1);
            CalendarDate sleepDate = new CalendarDate(sleepDateRaw);
            setCurrentSleepDate(new CalendarDate(sleepDateRaw));
            try {
                // Tips are chosen once per sleep date: if the day already has saved tips, the
                // analysis is not loaded and selection is skipped, so a second finish for the same
                // date only syncs.
                if (!AppServices.getTipsManager().hasTipsForDay(sleepDate)) {
                    StoredSessionData newAnalysis = AppServices.getMeasurementManager().getAnalysis(sleepDate);
                    // The analysis flags, copied into a new list, are passed to selectTips as the
                    // track names together with the user's audience ids.
                    List<String> trackNames = new ArrayList<String>(newAnalysis.getFlags());
                    List<String> tipAudienceNames = findTipAudienceNames();
                    TipSelection tipSelection = AppServices.getTipsManager().selectTips(trackNames, tipAudienceNames);
                    AppServices.getTipsManager().saveTipsForDay(tipSelection, sleepDate);
                }
            } catch (TipStorageException exception) {
                // Storage failures are logged and swallowed so the sync and the relay below still
                // run.
                Logger.error(exception);
            } catch (DataException exception) {
                Logger.error(exception);
            }
            // Starts on every finish with a sleep date, even when tip selection failed.
            AppServices.syncCloud();
        }
        // Cleared unconditionally so the next finish records an error only if another start is
        // seen first.
        analysisRunning = false;

        //Send event to all listeners who have registered themselves
        intent.setAction("com.alvatia.alvatia.AlvatiaService.action.ANALYSIS_DID_FINISH");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);

    }

    /**
     * Send an intent saying that reconnect started
     */
    private void onReconnectStarted(Intent intent) {
        LogFacade.logEvent("Reconnecting");

        //Send event to all listeners who have registered themselves
        intent.setAction("com.alvatia.alvatia.AlvatiaService.action.RECONNECT_DID_START");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);

    }

    /**
     * Send an intent saying that reconnect finished
     */
    private void onReconnectFinished(Intent intent) {
        LogFacade.logEvent("Reconnecting finished");

        //Send event to all listeners who have registered themselves
        intent.setAction("com.alvatia.alvatia.AlvatiaService.action.RECONNECT_DID_FINISH");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);
    }

    /**
     * Updates the foreground notification based on the current state
     *
     * @param intent Intent provided by onStartCommand
     */
    private void updateForegroundState(Intent intent) {
        // Alarm events are handled before the foreground decision because they can change the
        // alarm state and add a rating sample.
        if (intent != null && "com.alvatia.alvatia.alarm.Alarm.action.ALARM_EVENT_OCCURRED".equals(intent.getAction())) {
            handleAlarmEvent(intent.getExtras());
        }

        // Any one of three conditions keeps the service in the foreground; for example a
        // measurement that stopped with an error keeps the notification up until requestRefresh
        // resets the error.
        if (AppServices.getMeasurementManager().isRunning() || alarmState.isActive() ||
            getAnalysisError() != MeasurementManager.ErrorType.NONE) {
            startForegroundNotification();
        } else {
            // Passing true also removes the notification, not just the foreground status.
            stopForeground(true);
        }
    }

    private void handleAlarmEvent(Bundle extras) {
        // The bundle must be non-null; getInt returns 0 when the key is absent, which matches no
        // case.
        int alarmEvent = extras.getInt("com.alvatia.alvatia.alarm.Alarm.extra.ALARM_EVENT");

        // Event codes 3 to 8 each map to a rating value; any other code leaves this null, so
        // nothing is stored and only the dismiss-activity check runs.
        Integer ratingValue = null;

        // Alarm events are stored as rating samples
        switch (alarmEvent) {
            case 3:
                ratingValue = 2;
                break;

            case 4:
                ratingValue = 0;
                // Defaults to false when absent, so the difference attribute is added only for
                // smart alarms.
                boolean isSmartAlarmEnabled = extras.getBoolean("com.alvatia.alvatia.alarm.SmartAlarm.extra.IS_SMART_ALARM_ENABLED", false);
                List<Attribute> attributes = new ArrayList<Attribute>();
                attributes.add(new Attribute("smart", isSmartAlarmEnabled));
                if (isSmartAlarmEnabled) {
                    // Logged as given; getLong yields 0 when the extra is missing.
                    long differenceSeconds = extras.getLong("com.alvatia.alvatia.alarm.SmartAlarm.extra.DIFFERENCE_TO_SET_ALARM_TIME");
                    attributes.add(new Attribute("difference_to_set_alarm_time", differenceSeconds));
                }
                // The list is turned into an array for the varargs logEvent, so the event carries
                // one or two attributes.
                LogFacade.logEvent("Alarm", attributes.toArray(new Attribute[attributes.size()]));
                break;

            case 5:
                ratingValue = 2;
                LogFacade.logEvent("Alarm response", new Attribute("type", "dismiss"));
                break;

            case 6:
                ratingValue = 1;
                LogFacade.logEvent("Alarm response", new Attribute("type", "snooze"));
                break;

            case 7:
                ratingValue = 3;
                LogFacade.logEvent("Alarm response", new Attribute("type", "ignore"));
                break;

            case 8:
                ratingValue = 4;
                LogFacade.logEvent("Alarm response", new Attribute("type", "ignore"));
                break;
        }

        // A sample is added for every mapped event; a failed add is only logged and does not stop
        // the dismiss-activity launch below.
        if (ratingValue != null) {
            try {
                // Converts milliseconds to fractional seconds, e.g. 1500 ms becomes 1.5, the unit
                // the Rating gets here.
                double unixTimestamp = (new Date().getTime() / 1000.0);
                Rating rating = new Rating(unixTimestamp, ratingValue);
                AppServices.getMeasurementManager().addSample(rating);
            } catch (DataException | IllegalStateException e) {
                // IllegalStateException: the measurement has no stored session yet (connecting or
                // reconnecting), so the event isn't stored.
                Logger.error(e);
            }
        }

        // Start dismiss activity if alarm is already ringing
        Class<?> activityClass = (alarmState.isRinging()) ? AlarmDismissActivity.class : null;
        if (activityClass != null) {
            Intent activity = new Intent(this, activityClass);
            // NEW_TASK is required to start an activity from a service context; SINGLE_TOP reuses
            // a dismiss screen already on top instead of stacking another.
            activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(activity);
        }
    }

    private void startForegroundNotification() {
        // Always id 1, so each call replaces the shown notification rather than adding one.
        startForeground(1, buildNotification());
    }

    private Notification buildNotification() {
        // Each step below reads the alarm state and error again, so the notification matches the
        // state at build time.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // Apply common settings
        applyContentTitle(builder);
        applyContentText(builder);
        applySmallIcon(builder);
        applyContentIntent(builder);

        addDismissAction(builder);

        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the user from clearing the notification while it is shown.
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    private void applyContentIntent(NotificationCompat.Builder builder) {
        Intent intent;
        if (alarmState.isRinging()) {
            intent = new Intent(this, AlarmDismissActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        // Request code 0 differs from the dismiss action's 1; PendingIntent matching ignores
        // extras, so with a shared code and FLAG_UPDATE_CURRENT the two intents to
        // AlarmDismissActivity would collapse into one and share the DISMISS extra.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    private void addDismissAction(NotificationCompat.Builder builder) {
        // If alarm is ringing and/or snoozing add a dismiss action
        if (alarmState.isRinging() || alarmState.isSnoozing()) {
            Intent intent = new Intent(this, AlarmDismissActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // This extra is what separates the action's intent from the content intent, which
            // carries none.
            intent.putExtra("com.alvatia.alvatia.ui.AlarmDismissActivity.extra.DISMISS", true);
            PendingIntent dismissIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.icon_notification_action_dismiss, getString(R.string.notification_action_dismiss), dismissIntent);
        }
    }

    private void applyContentText(NotificationCompat.Builder builder) {
        String text;

        // The alarm text takes priority over the measurement text, so an error during an active
        // alarm shows only in the title and icon.
        if (alarmState.isActive()) {
            int displayedAlarmTimeMinute = alarmState.getNextAlarmTime().minute;

            // Minutes always get two digits; hours get two digits in 24-hour mode and none padded
            // otherwise, e.g. hour 7, minute 5 gives 07:05, and with getHour12 returning 7 and
            // isAm false gives 7:05 PM.
            DecimalFormat minuteFormat = new DecimalFormat("00");
            String timesAmOrPm;
            int displayedAlarmTimeHour;
            DecimalFormat hourFormat;

            if (DateFormat.is24HourFormat(this)) {
                displayedAlarmTimeHour = alarmState.getNextAlarmTime().hour;
                hourFormat = new DecimalFormat("00");
                timesAmOrPm = "";
            } else {
                displayedAlarmTimeHour = alarmState.getNextAlarmTime().getHour12();
                hourFormat = new DecimalFormat("0");
                timesAmOrPm = alarmState.getNextAlarmTime().isAm() ? " AM" : " PM";
            }

            // Ringing shows a fixed text without the time; the snoozed and set texts insert the
            // formatted time into their string resource.
            if (alarmState.isRinging()) {
                text = getString(R.string.notification_content_alarm_ringing);
            } else if (alarmState.isSnoozing()) {
                text = getString(R.string.notification_content_alarm_snoozed_until, hourFormat.format(displayedAlarmTimeHour) + ":" + minuteFormat.format(displayedAlarmTimeMinute) + timesAmOrPm);
            } else {
                text = getString(R.string.notification_content_alarm_set_for, hourFormat.format(displayedAlarmTimeHour) + ":" + minuteFormat.format(displayedAlarmTimeMinute) + timesAmOrPm);
            }
        } else if (getAnalysisError() == MeasurementManager.ErrorType.NONE) {
            text = getString(R.string.notification_content_in_progress);
        } else {
            text = getString(R.string.notification_content_measuring_stopped);
        }

        builder.setContentText(text);

        // The ticker repeats the content text.
        builder.setTicker(text);
    }

    private void applyContentTitle(NotificationCompat.Builder builder) {
        String measuringTitle = getString(R.string.notification_title_measuring);
        String errorTitle = getString(R.string.notification_title_error);
        String reconnectingTitle = getString(R.string.notification_title_reconnecting);

        String title;

        // An error overrides the reconnecting title, so reconnecting shows only when there is no
        // error.
        if (getAnalysisError() != MeasurementManager.ErrorType.NONE) {
            title = errorTitle;
        } else {
            title = AppServices.getMeasurementManager().isRetrying() ? reconnectingTitle : measuringTitle;
        }

        builder.setContentTitle(title);
    }

    private void applySmallIcon(NotificationCompat.Builder builder) {
        int iconResource;

        // If no errorType
        if (getAnalysisError() == MeasurementManager.ErrorType.NONE) {
            // Four icons cover error or no error crossed with alarm active or not; the alarm check
            // only swaps the base icon picked by the error test.
            iconResource = R.drawable.icon_notification_alvatia;
            iconResource = alarmState.isActive() ? R.drawable.icon_notification_alvatia_alarm : iconResource;
        } else { // If errorType
            iconResource = R.drawable.icon_notification_alvatia_error;
            iconResource = alarmState.isActive() ? R.drawable.icon_notification_alvatia_alarm_error : iconResource;
        }

        builder.setSmallIcon(iconResource);
    }

    /**
     * Returns the user's selected audience ids that the tips manager also knows, in the tips
     * manager's order; unknown ids are dropped, and a tip storage failure yields an empty list
     * instead of an exception.
     */
    private List<String> findTipAudienceNames() {
        List<String> tipAudienceNames = new ArrayList<String>();
        try {
            PersonalInfo personalInfo = AppServices.getUserDataStorage().loadPersonalInfo();
            List<String> selectedTipAudiences = personalInfo.getTipAudiences();
            List<TipAudience> tipAudiences = AppServices.getTipsManager().getTipAudiences();
            for (TipAudience tipAudience : tipAudiences) {
                if (selectedTipAudiences.contains(tipAudience.getAudienceId())) {
                    tipAudienceNames.add(tipAudience.getAudienceId());
                }
            }
        } catch (TipStorageException exception) {
            Logger.error("Tip chooser: there are no tip audiences", exception);
        }
        return tipAudienceNames;
    }

}
