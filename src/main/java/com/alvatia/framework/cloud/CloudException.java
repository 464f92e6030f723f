/*
 * Carries a numeric error code with an optional message and cause; toString prints the class name
 * and code, then the message and the cause's text, leaving either one out when it is null.
 */
package com.alvatia.framework.cloud;

public class CloudException extends Throwable {

    public final int errorCode;
    public final String message;
    public final Throwable cause;

    public CloudException(int errorCode, String message, Throwable cause) {
        this.errorCode = errorCode;
        this.message = message;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return getClass().getName() + ": " + " error code: " + errorCode +
                (message != null ? (", message: " + message) : "") +
                (cause != null ? ("; " + cause.toString()) : "");
    }
}
