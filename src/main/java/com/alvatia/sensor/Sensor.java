package com.alvatia.sensor;

/**
 * Allows communication with a sensor.
 */
public interface Sensor {

    /**
     * For BluetoothSensor, every callback arrives on the session's worker thread and never on the
     * caller's. onFinished comes exactly once, after the connection has been closed, and it is the
     * last call. A listener set after start() misses callbacks that were already made.
     */
    public interface Listener {
        /**
         * Called when the connection to sensor has been established and data retrieval can begin.
         * Called on the session's worker thread.
         */
        public void onReady(Sensor sender);

        /**
         * Called with a text message from the sensor and the port it belongs to.
         */
        public void onText(Sensor sender, String text, int port);

        /**
         * Called when new data is available
         *
         * @param sender  The instance that received new data.
         * @param data    The data.
         * @param channel The name of the channel the data belongs to.
         * @param from    0-based index of the first data point in the
         *                block.
         */
        public void onData(Sensor sender, byte[] data, String channel, int from);

        /**
         * Called when the sensor has finished, either due to error or normal
         * conclusion. No further data will be received.
         * This method also receives information on any exceptions that may have
         * occurred during operation of the sensor. If no exceptions occurred,
         * finished will be null.
         *
         * @param sender   The instance that has stopped.
         * @param total    the range of data points retrieved during the session;
         *                 currently always empty.
         * @param finished information on any problems resulting in termination
         *                 of the sensor.
         */
        public void onFinished(Sensor sender, final Range total, final SensorException finished);
    }

    /**
     * Starts the sensor session on a worker thread. Can only be called once.
     */
    public void start();

    /**
     * Sets the listener for the data retrieval callbacks. Must be set before calling {@link #start}
     * .
     */
    public void setListener(final Listener listener);

    /**
     * Lets a session that waits in the ready state go on to stream data.
     */
    public void startStreaming();

    /**
     * Tells the sensor to stop operation as soon as possible. Has no effect if the sensor has
     * already stopped.
     */
    public void stop();

    /**
     * Returns details for this sensor instance, or null before they become available.
     */
    public SensorDetails getDetails();
}
