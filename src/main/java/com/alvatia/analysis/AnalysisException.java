/*
 * Checked exception for analysis failures, with the four standard constructors passing the message
 * and cause on to Exception.
 */
package com.alvatia.analysis;

public class AnalysisException extends Exception {

    public AnalysisException() {
        super();
    }

    public AnalysisException(String message) {
        super(message);
    }

    public AnalysisException(String message, Throwable t) {
        super(message, t);
    }

    public AnalysisException(Throwable t) {
        super(t);
    }

}
