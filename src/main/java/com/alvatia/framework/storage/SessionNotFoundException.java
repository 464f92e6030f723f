package com.alvatia.framework.storage;

/**
 * Exception thrown when a session is not found in storage.
 */
public class SessionNotFoundException extends StorageAccessException {

    public SessionNotFoundException() {
        // The message is fixed and does not identify which session was missing.
        super("Session not found in measuremnt storage");
    }
}
