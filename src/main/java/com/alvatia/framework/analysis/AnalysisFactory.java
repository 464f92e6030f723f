/*
 * Creates the three analysis components from their settings objects, so callers see only the
 * interfaces and never the package-private implementations.
 */
package com.alvatia.framework.analysis;

public class AnalysisFactory {

    public StreamingAnalyzer createStreamingAnalyzer(StreamingAnalysisConfig config) throws StreamingAnalysisException {
        return new StreamingAnalyzerImpl(config);
    }

    public SleepAnalyzer createSleepAnalyzer(SleepSettings settings) {
        return new SleepAnalyzerImpl(settings);
    }

    public AlarmTrigger createAlarmTrigger(AlarmTriggerSettings settings) throws AlarmTriggerException {
        return new AlarmTriggerAnalysis(settings);
    }
}
