/*
 * Holds a recording's metadata, a sample rate and data sources keyed by item descriptors. The map
 * is flattened into two parallel lists so callers walk them by index from 0 to getCount() - 1.
 */
package com.alvatia.framework.data;

import com.alvatia.encoding.ItemDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SignalSet {
    private final RecordingInfo info;
    private final double sampleRate;
    private final List<ItemDescriptor> keys;
    private final List<DataSource> values;

    public SignalSet(RecordingInfo info, Map<ItemDescriptor, DataSource> content, double sampleRate) {
        this.info = info;
        this.sampleRate = sampleRate;
        this.keys = new ArrayList<ItemDescriptor>(content.size());
        this.values = new ArrayList<DataSource>(content.size());

        // Entries are copied in the map's iteration order. Index i pairs keys.get(i) with
        // values.get(i), and later changes to the map are not seen.
        for (Map.Entry<ItemDescriptor, DataSource> entry : content.entrySet()) {
            ItemDescriptor key = entry.getKey();
            DataSource value = entry.getValue();
            keys.add(key);
            values.add(value);
        }
    }

    public int getCount() {
        return keys.size();
    }

    /**
     * An index outside 0 to getCount() - 1 throws IndexOutOfBoundsException from the list.
     */
    public ItemDescriptor getKey(int i) {
        return keys.get(i);
    }

    public DataSource getValue(int i) {
        return values.get(i);
    }

    public double getSampleRate() {
        return sampleRate;
    }
}
