package com.alvatia.framework.storage;

/**
 * Exception specifying that a measurement store operation failed due to wrong formatting or corruption of data in the storage.
 */
public class StorageFormatException extends StorageAccessException {

    /**
     * Constructs a new {@code StorageFormatException} with the given
     * detail message.
     *
     * @param message the detail message for this {@code StorageFormatException}.
     */
    public StorageFormatException(String message) {
        // Extends StorageAccessException, so handlers for access failures also receive corrupt or
        // misformatted data.
        super(message);
    }
}
