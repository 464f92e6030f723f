package com.alvatia.analysis;

import java.util.List;

/**
 * Holds native resources from construction until dispose is called, and no finalizer here releases
 * them.
 */
public class SmartAlarmTrigger {

    private long nativeHandle;

	static {
		System.loadLibrary("mobile-analysis-jni");
	}

    /**
     * Construct a smart alarm trigger using given previous sessions.
     * @param targetSleepDepth target sleep depth for triggering the alarm.
     * @param sessions list of previous sessions, each session is a data fragment with start and stop times.
     * @throws AnalysisException
     */
    public SmartAlarmTrigger(double targetSleepDepth, List<SessionData> sessions) throws AnalysisException {
        // If the native initialize throws, construction fails and no instance reaches the caller.
        initialize(targetSleepDepth, sessions);
	}

    /**
     * JNI binds native methods by class and method name, so renaming this method or the class
     * breaks the link to the library.
     */
    private native void initialize(double targetSleepDepth, List<SessionData> sessions) throws AnalysisException;

    /**
     * Appends new streaming analysis results to the smart alarm trigger buffers.
     * @param streamingAnalysisData Results of streaming analysis
     * @param startTime the start time of streaming analysis data
     * @param endTime the end time of streaming analysis data
     * @return alarm trigger value given as boolean
     */
    public native boolean appendStreamingAnalysisResults(TimeValueFragment streamingAnalysisData, double startTime, double endTime) throws AnalysisException;

    /**
     * Must be disposed before destruction to free native resources.
     *
     * @throws AnalysisException
     */
    public native void dispose() throws AnalysisException;

}
