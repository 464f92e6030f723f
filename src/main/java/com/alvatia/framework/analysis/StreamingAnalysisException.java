/*
 * Wraps native failures raised while creating or running a streaming analysis.
 */
package com.alvatia.framework.analysis;

public class StreamingAnalysisException extends FrameworkException {

    public StreamingAnalysisException(Throwable cause) {
        super(cause);
    }
}
