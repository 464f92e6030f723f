package com.alvatia.framework.storage;

/**
 * Exception specifying that a measurement store operation failed due to accessing the storage.
 */
public class StorageAccessException extends StorageException {

    /**
     * Constructs a new {@code StorageAccessException} with the given
     * detail message.
     *
     * @param message the detail message for this {@code StorageAccessException}.
     */
    public StorageAccessException(String message) {
        // StorageFormatException and SessionNotFoundException both chain through this constructor,
        // so catching StorageAccessException also catches corrupt-data and missing-session
        // failures.
        super(message);
    }

    /**
     * Constructs a new {@code StorageAccessException} with the given
     * detail message and cause.
     *
     * @param message the detail message for this {@code StorageAccessException}.
     * @param cause   the cause of this {@code StorageAccessException}.
     */
    public StorageAccessException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new {@code StorageAccessException} with just the given cause.
     *
     * @param cause the cause of this {@code StorageAccessException}.
     */
    public StorageAccessException(Throwable cause) {
        super(cause);
    }
}
