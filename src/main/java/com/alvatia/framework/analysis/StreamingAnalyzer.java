package com.alvatia.framework.analysis;

import com.alvatia.encoding.EncodedData;
import com.alvatia.framework.data.HasStartTime;

/**
 * Takes encoded sensor data piece by piece; finalizeAnalysis returns the closing results.
 */
public interface StreamingAnalyzer {
    public AnalysisResult analyze(EncodedData data, HasStartTime startTime) throws StreamingAnalysisException;

    public AnalysisResult finalizeAnalysis(HasStartTime startTime) throws StreamingAnalysisException;

    public void dispose();
}
