package com.alvatia.sensor;

/**
 * Exception to be thrown when attempting to use Bluetooth on a device
 * that does not support it.
 */
public class BluetoothUnsupportedException extends SensorException {

    /**
     * The message is fixed. Thrown by SensorManager when no adapter exists.
     */
    public BluetoothUnsupportedException() {
        super("Device does not support Bluetooth");
    }

}
