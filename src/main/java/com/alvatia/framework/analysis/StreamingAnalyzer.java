package com.alvatia.framework.analysis;

import com.alvatia.encoding.EncodedData;
import com.alvatia.framework.data.SessionRef;

/**
 * Takes encoded sensor data piece by piece; finalizeAnalysis returns the closing results.
 */
public interface StreamingAnalyzer {
    public AnalysisResult analyze(EncodedData data, SessionRef session) throws StreamingAnalysisException;

    public AnalysisResult finalizeAnalysis(SessionRef session) throws StreamingAnalysisException;

    public void dispose();
}
