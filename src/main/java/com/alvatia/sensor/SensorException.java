/*
 * Base checked exception for the sensor package, with message, message-with-cause and cause-only
 * constructors that pass straight to Exception.
 */
package com.alvatia.sensor;

public class SensorException extends Exception {

    public SensorException(String detailMessage) {
        super(detailMessage);
    }

    public SensorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SensorException(Throwable throwable) {
        super(throwable);
    }

}
