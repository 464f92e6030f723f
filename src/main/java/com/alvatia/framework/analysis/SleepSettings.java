/*
 * Holds the single float value that is passed to the batch sleep calculation.
 */
package com.alvatia.framework.analysis;

public class SleepSettings {

    private float value;

    public SleepSettings(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
