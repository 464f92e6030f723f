package com.alvatia.analysis;

import java.util.List;

public class BatchAnalysis {

    /**
     * Private and never touched by Java code here, so only the native side reads or writes it.
     */
    private long nativeHandle;

    static {
        // All three analysis wrappers load this library, and a repeated load in the same class
        // loader has no effect.
        System.loadLibrary("mobile-analysis-jni");
    }

    /**
     * Construct a BatchAnalysis calculating using given sessions data.
     * @param sessions data of the sessions.
     * @throws AnalysisException
     */
    public BatchAnalysis(List<SessionData> sessions) throws AnalysisException {
        initialize(sessions);
    }

    private native void initialize(List<SessionData> sessions) throws AnalysisException;

    public native BatchAnalysisResult calculateSleep(float heartRate) throws AnalysisException;

    /**
     * Must be disposed before destruction to free native resources.
     *
     * @throws AnalysisException
     */
    public native void dispose() throws AnalysisException;

}
