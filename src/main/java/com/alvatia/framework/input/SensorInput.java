/*
 * Adapts a sensor session to InputSource. open() connects to the identified sensor through the
 * SensorManager singleton, attaches one listener and starts the session. That listener relays
 * readiness, data packets and the end of the session to the InputSource listeners. Channel names,
 * rate, format and device version are read from the connected session's details, and the closed
 * flag set at the end turns later start calls into a warning.
 */
package com.alvatia.framework.input;

import com.alvatia.framework.codec.LogFacade;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.codec.StackTraces;
import com.alvatia.sensor.Range;
import com.alvatia.sensor.Sensor;
import com.alvatia.sensor.SensorChainedException;
import com.alvatia.sensor.SensorException;
import com.alvatia.sensor.SensorFailureException;
import com.alvatia.sensor.SensorIdentifier;
import com.alvatia.sensor.SensorManager;

import java.util.List;

public class SensorInput implements InputSource {

    private final SensorIdentifier sensorSource;
    private Sensor session;
    private InputSource.StateListener stateListener;
    private InputSource.DataListener dataListener;
    /**
     * volatile so the value set in the listener's onFinished is seen by start on any thread.
     */
    private volatile boolean closed = false;

    public SensorInput(SensorIdentifier src) {
        this.sensorSource = src;
        session = null;
        stateListener = null;
        dataListener = null;
    }

    @Override
    public void open() {
        // Once connect succeeds, session is never cleared, so the input cannot be opened a second
        // time.
        if (session != null) {
            throw new IllegalStateException("Input has already been opened once");
        }

        SensorManager manager = SensorManager.getInstance();

        try {
            session = manager.connect(sensorSource);
            // Attached before start, so events from the started session have a listener to reach.
            session.setListener(sensorListener);
            session.start();
        } catch (SensorException e) {
            // The failed connection finishes the input, as a failed sensor session does.
            stateListener.onFinished(SensorInput.this, toException(e));
        }
    }

    /**
     * Needs a session from open. After the session has finished, the call only logs a warning.
     */
    @Override
    public void start() {
        if (closed) {
            Logger.warn("startStreaming called after SensorInput closed.");
        } else {
            session.startStreaming();
        }
    }

    @Override
    public void stop() {
        // A connection that failed in open left no session to stop.
        if (session != null) {
            session.stop();
        }
    }

    /**
     * Each of these getters dereferences session, so calling them before a successful open throws
     * NullPointerException.
     */
    @Override
    public List<String> getChannelNames() {
        return session.getDetails().getTracks();
    }

    @Override
    public float getSampleRate() {
        return session.getDetails().frequency;
    }

    @Override
    public String getFormat() {
        return session.getDetails().model;
    }

    @Override
    public String getDeviceVersion() {
        return session.getDetails().version;
    }

    @Override
    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    @Override
    public void setDataListener(DataListener listener) {
        dataListener = listener;
    }

    /**
     * Bridges Sensor callbacks to the InputSource listeners. Both listeners are called
     * unconditionally, so they must be set before open.
     */
    private final Sensor.Listener sensorListener = new Sensor.Listener() {
        @Override
        public void onText(Sensor session, String message, int packetIndex) {
            // no-op;
        }

        @Override
        public void onReady(Sensor session) {
            stateListener.onOpened(SensorInput.this);
        }

        @Override
        public void onData(Sensor session, byte[] data, String channelName, int packetIndex) {
            dataListener.onData(SensorInput.this, data, channelName);
        }

        // closed is set before the listener runs, so a start() made from inside onFinished only
        // warns.
        @Override
        public void onFinished(Sensor session, Range goodRange, SensorException exception) {
            if (exception != null) {
                Logger.debug("SensorSession ended with exception");
            }
            closed = true;
            // A null exception stays null, which tells the listener the session ended normally.
            InputException adaptedException = toException(exception);
            stateListener.onFinished(SensorInput.this, adaptedException);

            if (exception != null) {
                LogFacade.logEvent("Sensor session error", new LogFacade.Attribute("Message",
                        exception.getMessage()), new LogFacade.Attribute("Priority", "Info"),
                        new LogFacade.Attribute("Stacktrace", StackTraces.stackTraceToString(exception)));
            }

            // Logged on every finish. The end of goodRange is recorded as paddedSamples and its
            // start as paddingEvents.
            LogFacade.logEvent("Sensor session finished", new LogFacade.Attribute("paddedSamples",
                    goodRange.end), new LogFacade.Attribute("paddingEvents", goodRange.start));
        }
    };

    /**
     * Checks SensorChainedException first and SensorFailureException second; any other
     * SensorException becomes a plain InputException, and null maps to null.
     */
    private InputException toException(SensorException e) {
        if (e == null) {
            return null;
        } else {
            if (e instanceof SensorChainedException) {
                return new DeviceException(e);
            } else if (e instanceof SensorFailureException) {
                return new ReadException(e);
            } else {
                return new InputException(e);
            }
        }
    }
}
