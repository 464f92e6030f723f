/*
 * Adapts framework analysis results to the native SmartAlarmTrigger. The constructor builds the
 * trigger from the configured alarm time. appendSamples turns each result track into a time-value
 * fragment and returns the trigger's answer for the given session range. dispose releases the
 * trigger. Native AnalysisException failures are wrapped as AlarmTriggerException.
 */
package com.alvatia.framework.analysis;

import com.alvatia.analysis.AnalysisException;
import com.alvatia.analysis.SessionData;
import com.alvatia.analysis.SmartAlarmTrigger;
import com.alvatia.analysis.TimeValueFragment;
import com.alvatia.analysis.TimeValueTrackFragment;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.Track;

import java.util.ArrayList;
import java.util.List;

public class AlarmTriggerAnalysis implements AlarmTrigger {

    private SmartAlarmTrigger trigger;

    public AlarmTriggerAnalysis(AlarmTriggerSettings settings) throws AlarmTriggerException {

        // The trigger always starts with no prior session data, because this list is left empty.
        List<SessionData> previousSessionData = new ArrayList<SessionData>();
        try {
            this.trigger = new SmartAlarmTrigger(settings.getAlarmTime(), previousSessionData);
        } catch (AnalysisException e) {
            throw new AlarmTriggerException("Alarm Trigger Analysis initialization failed", e);
        }
    }

    @Override public boolean appendSamples(AnalysisResult result, double sessionRangeStart, double sessionRangeEnd) throws AlarmTriggerException {
        TimeValueFragment resultFragment = new TimeValueFragment();
        for (Track track : result.getTracks()) {
            resultFragment.addTrackFragment(track.getName(), new TimeValueTrackFragment(track.getBytes(), track.getFormat()));
        }
        try {
            // Passes the trigger's boolean through unchanged; a native failure becomes
            // AlarmTriggerException with the original as its cause.
            return this.trigger.appendStreamingAnalysisResults(resultFragment, sessionRangeStart, sessionRangeEnd);
        } catch (AnalysisException e) {
            throw new AlarmTriggerException("Alarm Trigger Analysis failed", e);
        }
    }

    @Override public void dispose() {
        if (this.trigger != null) {
            try {
                this.trigger.dispose();
            } catch (AnalysisException e) {
                Logger.error(e);
            } finally {
                // The field is cleared even if native dispose fails, so a second dispose does
                // nothing; appendSamples must not be called after dispose, since the trigger is
                // then null.
                this.trigger = null;
            }
        }
    }
}
