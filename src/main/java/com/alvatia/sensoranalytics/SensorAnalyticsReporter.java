/*
 * Registers a local broadcast receiver for the sensor-connected action once per process. For each
 * such intent, it logs a "Sensor connected" event with the sensor's hardware type, version, serial
 * number and name. initialize creates the single instance, and the constructor does the
 * registration with LocalBroadcastManager. The instance is then kept in a static field.
 */
package com.alvatia.sensoranalytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alvatia.framework.codec.LogFacade;
import com.alvatia.sensor.SensorDetails;
import com.alvatia.sensor.SensorIdentifier;

/**
 * SensorAnalyticsReporter logs an analytics event whenever a sensor gets connected.
 */
public class SensorAnalyticsReporter {

    /**
     * Set once by initialize; while it is non-null, further calls to initialize throw.
     */
    private static SensorAnalyticsReporter instance;

    BroadcastReceiver sensorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sensorHardwareType = "sensorHardwareType";
            String sensorVersion = "sensorVersion";
            String sensorSerial = "sensorSerial";
            String sensorName = "sensorName";
            // Intents without extras are ignored and log nothing.
            if(intent.getExtras() != null) {
                SensorDetails details = intent.getExtras().getParcelable("com.alvatia.sensor.sensormanager.extra.SENSOR_DETAILS");

                String errorStr = "Name is missing";
                String sensor = intent.getExtras().getString("com.alvatia.sensor.sensormanager.extra.SENSOR");
                String name;
                try {
                    // An identifier string that fails to parse does not stop the event; the name
                    // attribute falls back to the placeholder text.
                    name = SensorIdentifier.parse(sensor).name;
                } catch (SensorIdentifier.SensorIdentifierParseException e) {
                    name = errorStr;
                }
                LogFacade.logEvent("Sensor connected", new LogFacade.Attribute(sensorHardwareType, details.hardwareType),
                        new LogFacade.Attribute(sensorVersion, details.version),
                        new LogFacade.Attribute(sensorSerial, details.serialNumber),
                        new LogFacade.Attribute(sensorName, name));
            }
        }
    };

    private SensorAnalyticsReporter(Context context) {

        final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);

        // Registered through the local broadcast manager, so only broadcasts sent through it
        // within this process reach the receiver.
        manager.registerReceiver(sensorReceiver,new IntentFilter("com.alvatia.sensor.sensormanager.action.ACTION_SENSOR_CONNECTED"));
    }

    /**
     * Initializes the SensorAnalyticsReporter. May be called only once.
     *
     * @param context context used to register the sensor connection receiver
     */

    public static synchronized void initialize(Context context) {
        // Checked under the class lock, so a second call fails instead of registering another
        // receiver.
        if (SensorAnalyticsReporter.instance != null) {
            throw new IllegalStateException("SensorAnalyticsReporter already initialized");
        }

        SensorAnalyticsReporter.instance = new SensorAnalyticsReporter(context);
    }

}
