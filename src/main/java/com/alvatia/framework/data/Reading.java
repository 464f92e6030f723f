/*
 * Holds one float value, fixed when the object is built.
 */
package com.alvatia.framework.data;

public class Reading {
    private float value;
    
    public Reading(float value) {
        this.value = value;
    }

    public float getValue() {
        return value;
    }
}
