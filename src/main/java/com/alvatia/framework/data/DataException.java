/*
 * Checked base exception for data errors, which InputException and its subclasses extend.
 */
package com.alvatia.framework.data;

public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataException(Throwable cause) {
        super(cause);
    }
}
