package com.alvatia.framework.storage;

/**
 * Exception specifying that a measurement store method was called on storage object in invalid state.
 */
public class StorageStateException extends StorageException {

    /**
     * Constructs a new {@code StorageStateException} with the given
     * detail message.
     *
     * @param message the detail message for this {@code StorageStateException}.
     */
    public StorageStateException(String message) {
        // This is not a StorageAccessException, so handlers that catch only that type will miss
        // invalid-state errors.
        super(message);
    }

}
