/*
 * Wraps a native analysis failure raised during the batch sleep calculation.
 */
package com.alvatia.framework.analysis;

public class SleepAnalysisException extends FrameworkException {

    public SleepAnalysisException(Throwable cause) {
        super(cause);
    }
}
