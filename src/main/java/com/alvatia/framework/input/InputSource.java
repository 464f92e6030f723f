package com.alvatia.framework.input;

import java.util.List;

/**
 * InputController calls open first, then start only after every source has reported onOpened. Stop
 * may arrive at any stage.
 */
public interface InputSource {

    /** A listener interface for data input. */
    public interface DataListener {

        /** Called by an input source when data is available. */
        public void onData(InputSource input, byte[] data, String channelName);
    }

    /** A listener interface for state changes. */
    public interface StateListener {

        /** Called by an input source when it has opened ready to source data. */
        public void onOpened(InputSource input);

        /** Called by an input source to indicate that it has finished (or ended). */
        public void onFinished(InputSource input, InputException error);
    }

    public void open();

    public void start();

    public void stop();

    public List<String> getChannelNames();

    public float getSampleRate();

    public String getFormat();

    public String getDeviceVersion();

    public void setStateListener(StateListener listener);

    public void setDataListener(DataListener listener);
}
