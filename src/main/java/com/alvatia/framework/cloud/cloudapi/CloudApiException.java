/*
 * Specializes CloudException for the API client; each constructor takes either a message or a
 * cause and leaves the other null.
 */
package com.alvatia.framework.cloud.cloudapi;

import com.alvatia.framework.cloud.CloudException;

public class CloudApiException extends CloudException {

    public CloudApiException(int errorCode, String message) {
        super(errorCode, message, null);
    }

    public CloudApiException(int errorCode, Throwable cause) {
        super(errorCode, null, cause);
    }
}
