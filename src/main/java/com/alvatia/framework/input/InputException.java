/*
 * Base for input errors, passed to StateListener.onFinished. A null error there means the input
 * ended normally.
 */
package com.alvatia.framework.input;

import com.alvatia.framework.data.DataException;

public class InputException extends DataException {

    public InputException(String message) {
        super(message);
    }

    public InputException(String message, Throwable cause) {
        super(message, cause);
    }

    public InputException(Throwable cause) {
        super(cause);
    }
}
