/*
 * Wraps native analysis failures raised while creating or running the alarm trigger.
 */
package com.alvatia.framework.analysis;

public class AlarmTriggerException extends FrameworkException {

    public AlarmTriggerException(String message, Throwable cause) {
        super(message, cause);
    }
}
