/*
 * Creates an insecure RFCOMM socket found through a service-record lookup of the serial-port UUID;
 * SensorSession tries it first.
 */
package com.alvatia.sensor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.alvatia.sensor.SensorChainedException;

import java.io.IOException;

public class ServiceRecordConnection extends BluetoothConnection {

    public ServiceRecordConnection(BluetoothDevice dev) {
        super(dev);
    }

    @Override
    protected BluetoothSocket createSocket() throws SensorChainedException {
        try {
            return device.createInsecureRfcommSocketToServiceRecord(serviceUuid);
        } catch (IOException ex) {
            // Wrapped so open reports creation errors like any other connect failure.
            throw new SensorChainedException("Socket creation failed", ex);
        }
    }
}
