/*
 * Rounds a duration in seconds to whole minutes and formats it with one of two caller-supplied
 * string resources, chosen by whether the result is under an hour.
 */
package com.alvatia.alvatia.ui.timeline.annotation;

import android.content.Context;

public class DurationFormatter {
    
    /**
     * Formats a duration (represented in seconds) to either minutes or hours and minutes.
     */
    public static String formatDuration(Context context, double durationInSeconds,
            int minuteFormatResourceId, int hourMinuteFormatResourceId) {
        
        // Fractions of a second are truncated first, and a remainder of 30 seconds or more then
        // rounds up. Example: 89.9 s gives 89 s and 1 min, 90 s gives 2 min, and 3630 s gives 61
        // min, shown as 1 h 1 min.
        int durationInSecondsAsInt = (int) durationInSeconds;
        
        // Round up if the remaining seconds are 30 or more.
        if ((durationInSecondsAsInt % 60) >= 30) {
            durationInSecondsAsInt = 60 * ((durationInSecondsAsInt / 60) + 1);
        }
        
        int durationInMinutes = durationInSecondsAsInt / 60;
        
        String annotationText = null;
        if (durationInMinutes < 60) {
            annotationText = String.format(context.getString(minuteFormatResourceId),
                    durationInMinutes);
        } else {
            int durationHoursInt = durationInMinutes / 60;
            int durationMinutesInt = durationInMinutes % 60;
            annotationText = String.format(context.getString(hourMinuteFormatResourceId),
                    durationHoursInt, durationMinutesInt);
        }
        return annotationText;
    }
}
