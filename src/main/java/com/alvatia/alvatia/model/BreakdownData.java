/*
 * Holds a labelled integer that can be passed between Android components as a Parcel and sorted by
 * its value. The Parcel constructor reads the fields in the same order that writeToParcel writes
 * them (label, then value), so the two must always change together.
 */
package com.alvatia.alvatia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BreakdownData implements Parcelable, Comparable {

    private String label;
    private Integer value;

    @Override
    public int compareTo(Object compareTo) {
        return compareByValue((BreakdownData) compareTo);
    }

    public BreakdownData(String label, int value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Read order must match writeToParcel: the string first, then the int.
     */
    public BreakdownData(final Parcel in) {
        label = in.readString();
        value = in.readInt();
    }

    public String getLabel() {
        return label;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeInt(value);
    }

    public static final Creator<BreakdownData> CREATOR = new Creator<BreakdownData>() {

        @Override
        public BreakdownData createFromParcel(Parcel source) {
            return new BreakdownData(source);
        }

        @Override
        public BreakdownData[] newArray(int size) {
            return new BreakdownData[size];
        }
    };

    /**
     * Sorts ascending by value only and ignores labels, so entries with equal values compare as 0.
     * compareTo casts its argument, so passing anything other than a BreakdownData throws
     * ClassCastException.
     */
    public int compareByValue(BreakdownData compareTo) {
        return this.value.compareTo(compareTo.value);
    }

}
