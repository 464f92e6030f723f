package com.alvatia.framework.codec;

/**
 * Discards every event and message; LogFacade uses it as its sink until setSink is called.
 */
public class NoOpLogSink implements LogFacade.LogSink {

    @Override
    public void logEvent(String event, LogFacade.Attribute... attributes) {
        // Nothing
    }

    @Override
    public void logEvent(String event, String message) {
        // Nothing
    }
}
