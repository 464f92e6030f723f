/*
 * Source of the current time, with one replaceable listener that is told when the clock is
 * changed.
 */
package com.alvatia.alvatia.alarm;

import java.util.Date;

public interface TimeSource {

    Date now();

    void setTimeChangeListener(TimeChangeListener listener);

    interface TimeChangeListener {

        void onTimeChanged(Date now);
    }
}
