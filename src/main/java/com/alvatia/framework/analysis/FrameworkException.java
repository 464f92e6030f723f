/*
 * Base exception for this package's failures, built on DataException and carrying a cause with an
 * optional message.
 */
package com.alvatia.framework.analysis;

import com.alvatia.framework.data.DataException;

public class FrameworkException extends DataException {

    public FrameworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public FrameworkException(Throwable cause) {
        super(cause);
    }
}
