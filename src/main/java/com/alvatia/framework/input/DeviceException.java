/*
 * InputException for device faults; SensorInput maps SensorChainedException to this type.
 */
package com.alvatia.framework.input;

public class DeviceException extends InputException {

    public DeviceException(Throwable cause) {
        super(cause);
    }
}
