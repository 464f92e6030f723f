/*
 * Parcelable record of a failed scan call, broadcast by SensorManager.sendScanError, giving the
 * call that failed and how many scan rounds remained. Only the strings startDiscovery and
 * startLeScan are accepted as type. Both constructors throw IllegalArgumentException for anything
 * else, including null or a parcel holding another string.
 */
package com.alvatia.sensor;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

public class ScanErrorDetails implements Parcelable {

    private final String type;
    private final int remainingScanAttempts;

    public ScanErrorDetails(final String type, final int remainingScanAttempts) {
        if (!"startDiscovery".equals(type) && !"startLeScan".equals(type)) {
            throw new IllegalArgumentException("Scan error could be instanciated only with type BT2 or BLE. Value passed to constructor is:" + type);
        }
        this.type = type;
        this.remainingScanAttempts = remainingScanAttempts;
    }

    @Override
    public String toString() {
        // Locale.US keeps the number formatting the same whatever the device locale.
        return String.format(Locale.US, "Scan error type=%s remainingScanAttempts=%d", type, remainingScanAttempts);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the type and then the count; the Parcel constructor must read them in this same
     * order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(remainingScanAttempts);
    }

    public static final Creator<ScanErrorDetails> CREATOR = new Creator<ScanErrorDetails>() {

        public ScanErrorDetails createFromParcel(Parcel source) {
            return new ScanErrorDetails(source);
        }

        public ScanErrorDetails[] newArray(int size) {
            return new ScanErrorDetails[size];
        }

    };

    public ScanErrorDetails(Parcel source) {
        final String type = source.readString();
        if (!"startDiscovery".equals(type) && !"startLeScan".equals(type)) {
            throw new IllegalArgumentException("Scan error could be instanciated only with type BT2 or BLE. Value passed to constructor is:" + type);
        }
        this.type = type;
        this.remainingScanAttempts = source.readInt();
    }
}
