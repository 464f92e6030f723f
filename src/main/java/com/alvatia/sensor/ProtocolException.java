/*
 * Reports a broken exchange with the sensor; the two-argument form appends the offending message,
 * quoted, to the reason.
 */
package com.alvatia.sensor;

public class ProtocolException extends SensorFailureException {

    public ProtocolException(String reason) {
        super(reason);
    }

    public ProtocolException(String reason, String protocolMessage) {
        super(reason + " : \"" + protocolMessage + "\"");
    }
}
