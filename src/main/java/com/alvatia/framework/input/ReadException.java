/*
 * InputException for failed reads; NoiseInput throws it when AudioRecord.read returns a negative
 * code.
 */
package com.alvatia.framework.input;

public class ReadException extends InputException {

    public ReadException(String message) {
        super(message);
    }

    public ReadException(Throwable cause) {
        super(cause);
    }
}
