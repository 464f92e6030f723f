/*
 * Sensor exception for failures, built from a message with or without a causing throwable.
 */
package com.alvatia.sensor;

public class SensorFailureException extends SensorException {

    public SensorFailureException(String detailMessage) {
        super(detailMessage);
    }

    public SensorFailureException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
