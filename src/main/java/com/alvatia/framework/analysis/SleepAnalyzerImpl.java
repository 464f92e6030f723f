/*
 * Runs batch sleep analysis. Each recording is converted into native SessionData, and a
 * BatchAnalysis computes sleep with the configured setting value. The native result is then mapped
 * into a Session: its properties become events, its time-value data become channels and its tags
 * become flags. Short-term resting vitals are then averaged onto that Session. Once created, the
 * native BatchAnalysis is disposed on every path, and its failures surface as
 * SleepAnalysisException.
 */
package com.alvatia.framework.analysis;

import com.alvatia.analysis.AnalysisException;
import com.alvatia.analysis.BatchAnalysis;
import com.alvatia.analysis.BatchAnalysisResult;
import com.alvatia.analysis.SessionData;
import com.alvatia.analysis.TimeValueFragment;
import com.alvatia.analysis.TimeValueTrackFragment;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.data.Track;

import java.util.ArrayList;
import java.util.List;

class SleepAnalyzerImpl implements SleepAnalyzer {

    private SleepSettings settings;

    public SleepAnalyzerImpl(SleepSettings settings) {
        this.settings = settings;
    }

    @Override public Session analyzeSleep(List<Recording> recordings, double sessionRangeStart, double sessionRangeEnd, List<Session> restingResults, CalendarDate sortingDate, String timeZone)
            throws SleepAnalysisException {
        // An empty recording list is rejected with an unchecked exception before any native object
        // is created.
        if (recordings.size() == 0) {
            throw new IllegalArgumentException("cannot perform batch analysis with zero sessions");
        }
        List<SessionData> sessionDataList = toSessionData(recordings);
        BatchAnalysis batch = null;
        BatchAnalysisResult result;
        try {
            batch = new BatchAnalysis(sessionDataList);
            result = batch.calculateSleep(settings.getValue());
        } catch (AnalysisException e) {
            throw new SleepAnalysisException(e);
        } finally {
            // batch stays null if the BatchAnalysis constructor throws, so only a constructed
            // instance is disposed. A dispose failure is logged and does not replace the result or
            // the original exception.
            if (batch != null) {
                try {
                    batch.dispose();
                } catch (AnalysisException e) {
                    Logger.error(e);
                }
            }
        }
        // The result Session uses the caller's session range, not the per-recording ranges that
        // were passed to the batch.
        Session sleepResult = toSleepResult(result, sessionRangeStart, sessionRangeEnd, sortingDate, timeZone);
        ShortTermVitalsCalculator stvCalculator = new ShortTermVitalsCalculator(sleepResult, restingResults);
        stvCalculator.addShortTermMetrics();
        return sleepResult;
    }

    @Override public int getWindowSize() {
        // The value is constant and does not depend on the settings.
        return 30;
    }

    private List<SessionData> toSessionData(List<Recording> recordings) {
        List<SessionData> sessionDataList = new ArrayList<SessionData>();
        for (Recording recording : recordings) {
            TimeValueFragment recordingFragment = new TimeValueFragment();
            // Each SessionData keeps its own recording's start and end, independent of the overall
            // session range.
            double sessionRangeStart = recording.getInfo().getStartTime();
            double sessionRangeEnd = recording.getInfo().getEndTime();
            for (Track track : recording.getTracks()) {
                recordingFragment.addTrackFragment(track.getName(), new TimeValueTrackFragment(track.getBytes(), track.getFormat()));
            }
            sessionDataList.add(new SessionData(sessionRangeStart, sessionRangeEnd, recordingFragment));
        }
        return sessionDataList;
    }

    private Session toSleepResult(BatchAnalysisResult result, double sessionRangeStart, double sessionRangeEnd, CalendarDate sortingDate, String timeZone) {
        // The Session's own start and end come from the analysis result, while its range, sorting
        // date and time zone come from the caller.
        Session sleepResult = new Session(result.getStartTime(), result.getEndTime(), sessionRangeStart, sessionRangeEnd, sortingDate, timeZone);
        for (String name : result.getPropertyNames()) {
            float value = result.getProperty(name);
            sleepResult.putEvent(name, new Reading(value));
        }
        for (String name : result.getTimeValueDataNames()) {
            TimeValueTrackFragment timeValueData = result.getTimeValueData(name);
            sleepResult.putChannel(name, new Channel(timeValueData.getData(), timeValueData.getItemType()));
        }
        for (String tag : result.getTags()) {
            sleepResult.addFlag(tag);
        }
        return sleepResult;
    }
}
