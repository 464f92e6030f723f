/*
 * Holds the byte array of each item for one block of frames, keyed by each descriptor's id, along
 * with the frame count, samples per frame and frame length. The constructor checks each array's
 * length against the descriptor's byte size times samples per frame and throws on any mismatch;
 * lookups afterwards go by item name.
 */
package com.alvatia.encoding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EncodedData {

	private final Map<String, ItemEntry> itemsByName;

	private final int frameCount;

	private final int samplesPerFrame;

	private final double frameLength;

	public EncodedData(Map<ItemDescriptor, byte[]> items, int frameCount, int samplesPerFrame, double frameLength) {
		this.frameCount = frameCount;
		this.samplesPerFrame = samplesPerFrame;
		this.frameLength = frameLength;
		this.itemsByName = new HashMap<String, EncodedData.ItemEntry>();
		for (Map.Entry<ItemDescriptor, byte[]> entry : items.entrySet()) {
			ItemEntry itemEntry = new ItemEntry(entry.getKey(), entry.getValue());
			// Descriptors sharing an id overwrite each other, leaving the one iterated last.
			itemsByName.put(itemEntry.descriptor.getId(), itemEntry);
            // Example: 3 elements of a 2-byte encoding at 10 samples per frame need 3*2*10 = 60
            // bytes; any other length throws, so no object is built.
            if(itemEntry.data.length != itemEntry.descriptor.getByteSize()*samplesPerFrame){
                throw new IllegalArgumentException("Data size does not match specification");
            }

		}
	}

	public int getSamplesPerFrame() {
		return samplesPerFrame;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public double getFrameLength() {
		return frameLength;
	}

	public int getItemCount() {
		return itemsByName.size();
	}

	public List<String> getNames() {
		return new ArrayList<String>(itemsByName.keySet());
	}

	public List<ItemDescriptor> getItemDescriptors() {
		List<ItemDescriptor> descriptors = new ArrayList<ItemDescriptor>(itemsByName.size());
		for (ItemEntry entry : itemsByName.values()) {
			descriptors.add(entry.descriptor);
		}
		return descriptors;
	}

	public byte[] getItemData(String name) {
		ItemEntry item = itemsByName.get(name);
		// Unknown names give null instead of throwing.
		return item != null ? item.data : null;
	}

	private class ItemEntry {

		final ItemDescriptor descriptor;

		final byte[] data;

		public ItemEntry(ItemDescriptor descriptor, byte[] data) {
			this.descriptor = descriptor;
			this.data = data;
		}

	}
}
