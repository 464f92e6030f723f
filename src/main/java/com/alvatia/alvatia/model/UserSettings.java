/*
 * Wraps one private SharedPreferences file holding per-user app state: onboarding flags, the last
 * used sensor, cloud access data, sync markers and alarm settings. Every setter writes through
 * commit(), which is synchronous, so a value is on disk before the call returns. Alarm settings
 * are stored per alarm position by appending the position number to a key prefix, so each of
 * positions 0–4 keeps its own time, snooze and smart flag. Getters fall back to fixed defaults or
 * resource values when a key is absent.
 */
package com.alvatia.alvatia.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.alvatia.alvatia.R;
import com.alvatia.alvatia.alarm.TimeOfDay;
import com.alvatia.framework.cloud.cloudmanager.CloudUserAccessData;
import com.alvatia.sensor.SensorIdentifier;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;

public class UserSettings {

    // Names of stored properties
    private static final String isFreshAppInstallKey = "com.alvatia.alvatia.model.User.key.IS_FRESH_APP_INSTALL";
    private static final String cloudUserAccessDataKey = "com.alvatia.alvatia.model.User.key.CLOUD_USER_ACCESS_DATA";
    private static final String shouldShowWelcomeScreenKey = "com.alvatia.alvatia.model.User.key.SHOULD_SHOW_WELCOME_SCREEN";
    private static final String firstTimeInSummaryScreenKey = "com.alvatia.alvatia.model.User.key.FIRST_TIME_IN_SUMMARY_SCREEN";
    private static final String firstTimeInNoMeasurementsScreenKey = "com.alvatia.alvatia.model.User.key.FIRST_TIME_IN_NO_MEASUREMENTS_SCREEN";
    private static final String lastUsedSensorKey = "com.alvatia.alvatia.model.User.key.LAST_USED_SENSOR";
    private static final String lastSyncTimeKey = "com.alvatia.alvatia.model.User.key.LAST_SYNC_TIME";
    private static final String latestSleepsUpdatedTimeKey = "com.alvatia.alvatia.model.User.key.LATEST_SLEEPS_UPDATED_TIME";
    private static final String alarmClockPositionKey = "com.alvatia.alvatia.model.User.key.ALARM_CLOCK_POSITION";
    /**
     * Prefix keys get the alarm position appended, for example the ALARM_TIME prefix plus "2" for
     * position 2.
     */
    private static final String alarmTimeKeyPrefix = "com.alvatia.alvatia.model.User.keyPrefix.ALARM_TIME";
    private static final String snoozeDurationKeyPrefix = "com.alvatia.alvatia.model.User.keyPrefix.SNOOZE_DURATION";
    private static final String smartAlarmSettingPrefix = "com.alvatia.alvatia.model.User.keyPrefix.SMART_ALARM_SETTING";

    /**
     * Kept for resource lookups and for building the android.resource Uri used to read alarm
     * durations.
     */
    private Context context;
    private SharedPreferences preferences;

    public UserSettings(Context context) {
        this.context = context;
        this.preferences = context.getSharedPreferences("com.alvatia.alvatia.User", Context.MODE_PRIVATE);
    }

    /**
     * A null sensor is ignored, so the previously stored sensor stays in place.
     */
    public void setLastUsedSensor(SensorIdentifier sensor) {
        if (sensor != null) {
            preferences.edit().putString(lastUsedSensorKey, sensor.serialize()).commit();
        }
    }

    /**
     * Returns null when the stored text fails to parse; the parse exception is swallowed.
     */
    public SensorIdentifier getLastUsedSensor() {
        SensorIdentifier sensor = null;
        try {
            sensor = SensorIdentifier.parse(preferences.getString(lastUsedSensorKey, null));
        } catch (SensorIdentifier.SensorIdentifierParseException e) {
        }
        return sensor;
    }

    public void setFirstTimeInNoMeasurementsScreen(boolean firstTimeInNoMeasurementsScreen) {
        preferences.edit().putBoolean(firstTimeInNoMeasurementsScreenKey, firstTimeInNoMeasurementsScreen).commit();
    }

    /**
     * Defaults to true so a first visit is detected before anything has been stored; the summary
     * and welcome flags below work the same way.
     */
    public boolean getFirstTimeInNoMeasurementsScreen() {
        return preferences.getBoolean(firstTimeInNoMeasurementsScreenKey, true);
    }

    public void setFirstTimeInSummaryScreen(boolean firstTimeInSummaryScreen) {
        preferences.edit().putBoolean(firstTimeInSummaryScreenKey, firstTimeInSummaryScreen).commit();
    }

    public boolean getFirstTimeInSummaryScreen() {
        return preferences.getBoolean(firstTimeInSummaryScreenKey, true);
    }

    public void setShouldShowWelcomeScreen(boolean shouldShowWelcomeScreen) {
        preferences.edit().putBoolean(shouldShowWelcomeScreenKey, shouldShowWelcomeScreen).commit();
    }

    public boolean getShouldShowWelcomeScreen() {
        return preferences.getBoolean(shouldShowWelcomeScreenKey, true);
    }

    /**
     * The object is serialized to JSON and stored as a string; getCloudUserAccessData reverses
     * this with fromJson.
     */
    public void setCloudUserAccessData(CloudUserAccessData cloudUserAccessData) {
        String json = CloudUserAccessData.toJson(cloudUserAccessData);
        preferences.edit().putString(cloudUserAccessDataKey, json).commit();
    }

    public CloudUserAccessData getCloudUserAccessData() {
        CloudUserAccessData cloudUserAccessData = null;
        String json = preferences.getString(cloudUserAccessDataKey, null);
        if (json != null) {
            try {
                cloudUserAccessData = CloudUserAccessData.fromJson(json);
            } catch (JsonSyntaxException e) {
                // Invalid stored JSON is cleared
                setCloudUserAccessData(null);
            }
        }
        return cloudUserAccessData;
    }

    public boolean isFreshAppInstall() {
        boolean isFreshInstall = false;

        // Flag gets set to false if unset, meaning this method can only ever return true once.
        if (!preferences.contains(isFreshAppInstallKey)) {
            preferences.edit().putBoolean(isFreshAppInstallKey, false).commit();
            isFreshInstall = true;
        }
        return isFreshInstall;
    }

    public void setLastSyncTime(long lastSyncTime) {
        preferences.edit().putLong(lastSyncTimeKey, lastSyncTime).commit();
    }

    public long getLastSyncTime() {
        // 0 means no sync has been recorded yet.
        return preferences.getLong(lastSyncTimeKey, 0);
    }

    public void setLatestSleepsUpdatedTime(String latestSleepsUpdatedTime) {
        preferences.edit().putString(latestSleepsUpdatedTimeKey, latestSleepsUpdatedTime).commit();
    }

    public String getLatestSleepsUpdatedTime() {
        // Stored as a string; "0" is returned when nothing has been saved yet.
        return preferences.getString(latestSleepsUpdatedTimeKey, "0");
    }

    /**
     * @param alarmPosition 0=None, 1=Basic, 2=Workday, 3=Sunday, 4=Forest
     */
    public void setAlarmClockPosition(int alarmPosition) {
        preferences.edit().putInt(alarmClockPositionKey, alarmPosition).commit();
    }

    /**
     * @return 0=None, 1=Basic, 2=Workday, 3=Sunday, 4=Forest
     */
    public int getAlarmClockPosition() {
        return preferences.getInt(alarmClockPositionKey, 0);
    }

    /**
     * Maps an alarm position to its raw sound resource; position 0 has no sound and yields 0, and
     * any value outside 0–4 throws IllegalArgumentException.
     */
    public int getAlarmRawResId(int alarmPosition) {
        int resId;
        switch (alarmPosition) {
            case 0:
                resId = 0;
                break;
            case 1:
                resId = R.raw.alarm_basic;
                break;
            case 2:
                resId = R.raw.alarm_workday;
                break;
            case 3:
                resId = R.raw.alarm_sunday;
                break;
            case 4:
                resId = R.raw.alarm_forest;
                break;
            default:
                throw new IllegalArgumentException("Illegal alarm position \"" + alarmPosition + "\"");
        }
        return resId;
    }

    /**
     * Position 0 returns Integer.MAX_VALUE instead of reading a file. Other positions read the
     * sound's metadata duration in milliseconds and divide by 1000, truncating, so 95,800 ms gives
     * 95 seconds.
     */
    public int getAlarmDurationInSeconds(int alarmPosition) {
        int durationInSeconds;
        if (alarmPosition == 0) {
            durationInSeconds = Integer.MAX_VALUE;
        } else {
            int resId = getAlarmRawResId(alarmPosition);
            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(context, uri);
            // Long.parseLong throws if the duration metadata is missing, because extractMetadata
            // then returns null.
            durationInSeconds = (int) (Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
            try {
                mmr.release();
            } catch (IOException e) {
                // The duration is already read.
            }
        }
        return durationInSeconds;
    }

    public void setAlarmTime(int alarmPosition, TimeOfDay alarmTime) {
        // Stored as "hour_minute" without padding, for example 7:05 becomes "7_5"; getAlarmTime
        // parses each part with Integer.parseInt, so the missing padding does no harm.
        String value = alarmTime.hour + "_" + alarmTime.minute;
        preferences.edit().putString(alarmTimeKeyPrefix + alarmPosition, value).commit();
    }

    public TimeOfDay getAlarmTime(int alarmPosition) {
        // The default comes from a string resource written with a colon; replacing ":" with "_"
        // lets it go through the same split as stored values, so "07:30" becomes "07_30" and then
        // hour 7, minute 30.
        String defaultValue = context.getString(R.string.default_alarm_time).replaceAll(":", "_");
        String[] value = preferences.getString(alarmTimeKeyPrefix + alarmPosition, defaultValue).split("_");
        int hour = Integer.parseInt(value[0]);
        int minute = Integer.parseInt(value[1]);
        return new TimeOfDay(hour, minute);
    }

    public void setSnoozeDuration(int alarmPosition, int durationInSeconds) {
        preferences.edit().putInt(snoozeDurationKeyPrefix + alarmPosition, durationInSeconds).commit();
    }

    public int getSnoozeDuration(int alarmPosition) {
        // The default is read from an integer resource whenever no snooze has been stored for this
        // position.
        int defaultValue = context.getResources().getInteger(R.integer.default_snooze_duration_in_seconds);
        return preferences.getInt(snoozeDurationKeyPrefix + alarmPosition, defaultValue);
    }

    public void setSmartAlarmSetting(int alarmPosition, boolean isSmartAlarmSetting) {
        preferences.edit().putBoolean(smartAlarmSettingPrefix + alarmPosition, isSmartAlarmSetting).commit();
    }

    public boolean isSmartAlarmSetting(int alarmPosition) {
        // Smart alarm is off unless it has been enabled for this position.
        return preferences.getBoolean(smartAlarmSettingPrefix + alarmPosition, false);
    }

}
