/*
 * Contract for passing streaming analysis results to an alarm trigger and then releasing it.
 */
package com.alvatia.framework.analysis;

public interface AlarmTrigger {
    public boolean appendSamples(AnalysisResult result, double sessionRangeStart, double sessionRangeEnd) throws AlarmTriggerException;

    public void dispose();
}
