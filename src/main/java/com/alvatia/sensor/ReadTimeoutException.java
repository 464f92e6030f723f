/*
 * Sensor failure raised when a read outlasts its timeout; keeps the cause.
 */
package com.alvatia.sensor;

public class ReadTimeoutException extends SensorFailureException {

    public ReadTimeoutException(Throwable cause) {
        super("IO timed out", cause);
    }
}
