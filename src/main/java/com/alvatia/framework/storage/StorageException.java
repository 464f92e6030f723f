package com.alvatia.framework.storage;

import com.alvatia.framework.data.DataException;

/**
 * Storage exception base type. Each constructor passes its message, its cause, or both straight to
 * DataException.
 */
public class StorageException extends DataException {
	
	public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
	
	public StorageException(Throwable cause) {
        super(cause);
    }
	
}
