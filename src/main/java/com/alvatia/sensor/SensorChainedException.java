/*
 * Sensor exception built from a message plus the throwable that caused it.
 */
package com.alvatia.sensor;

public class SensorChainedException extends SensorException {

    public SensorChainedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
