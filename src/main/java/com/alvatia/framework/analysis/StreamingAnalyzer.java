/*
 * Contract for a stateful analyzer that is fed encoded data chunk by chunk, then gives a final
 * result and is disposed.
 */
package com.alvatia.framework.analysis;

import com.alvatia.encoding.EncodedData;
import com.alvatia.framework.data.HasStartTime;

public interface StreamingAnalyzer {
    public AnalysisResult analyze(EncodedData data, HasStartTime session) throws StreamingAnalysisException;

    public AnalysisResult finalizeAnalysis(HasStartTime session) throws StreamingAnalysisException;

    public void dispose();
}
