/*
 * Base type holding a fragment's raw bytes and its item type string.
 */
package com.alvatia.analysis;

import java.util.Arrays;

public abstract class TrackFragment {

    private final byte[] data;

    private final String itemType;

    public TrackFragment(byte[] data, String itemType) {
        // The array is copied, so later changes to the caller's array don't reach this fragment;
        // null data throws NullPointerException.
        this.data = Arrays.copyOf(data, data.length);
        this.itemType = itemType;
    }

    public byte[] getData() {
        return data;
    }

    public String getItemType() {
        return itemType;
    }

}
