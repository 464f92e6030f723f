/*
 * Contract for batch sleep analysis. It turns recordings, a session range and earlier resting
 * sessions into one sleep Session, and it also reports a window size.
 */
package com.alvatia.framework.analysis;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.Session;

import java.util.List;

public interface SleepAnalyzer {

    public Session analyzeSleep(List<Recording> recordings, double sessionRangeStart, double sessionRangeEnd, List<Session> previousResultsList, CalendarDate sortingDate, String timeZone)
            throws SleepAnalysisException;

    public int getWindowSize();
}
