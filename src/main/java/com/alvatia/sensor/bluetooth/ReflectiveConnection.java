/*
 * Fallback connection that gets an insecure RFCOMM socket on channel 1 by calling
 * createInsecureRfcommSocket(int) on the device through reflection, skipping the service-record
 * lookup.
 */
package com.alvatia.sensor.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.alvatia.sensor.SensorChainedException;

import java.lang.reflect.Method;

class ReflectiveConnection extends BluetoothConnection {

    public ReflectiveConnection(BluetoothDevice device) {
        super(device);
    }

    @Override
    protected BluetoothSocket createSocket() throws SensorChainedException {
        try {

            Class<? extends BluetoothDevice> clazz = this.device.getClass();

            Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

            // getMethod sees only public methods; any lookup or invocation failure is wrapped
            // below.
            Method m = clazz.getMethod("createInsecureRfcommSocket", paramTypes);

            Object[] params = new Object[]{Integer.valueOf(1)};

            return (BluetoothSocket) m.invoke(this.device, params);
        } catch (Exception ex) {
            throw new SensorChainedException("Failed to create fallback socket.", ex);
        }
    }
}
