/*
 * Each decode call appends one channel's bytes to its buffer, then cuts the frame count common to
 * all channels from every buffer and keeps the rest for later calls. Both maps share the id keys
 * set once in the constructor.
 */
package com.alvatia.encoding;

import com.alvatia.encoding.exception.DataException;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts the data of several channels into common frames. Each channel's bytes are buffered until
 * every channel holds at least one whole frame; then all whole frames that every channel holds are
 * returned together, numbered on from the frames returned before.
 */
public class FrameDecoder {

	private final float frameLength;

	private final Map<String, ItemDescriptor> descriptors = new HashMap<String, ItemDescriptor>();

	private final Map<String, ByteArrayOutputStream> buffers = new HashMap<String, ByteArrayOutputStream>();

	/**
	 * Index of the first frame of the next result.
	 */
	private int framesDecoded = 0;

	public FrameDecoder(float frameLength, List<ItemDescriptor> itemDescriptors) {
		this.frameLength = frameLength;
		for (ItemDescriptor descriptor : itemDescriptors) {
			descriptors.put(descriptor.getId(), descriptor);
			buffers.put(descriptor.getId(), new ByteArrayOutputStream());
		}
	}

	/**
	 * Returns null while some channel lacks a whole frame. Data not made of whole elements throws.
	 */
	public EncodedData decode(String channel, byte[] data) throws DataException {
		// A channel id not given to the constructor has no descriptor, so this line throws
		// NullPointerException.
		if (data.length % descriptors.get(channel).getElementSize() != 0) {
			throw new DataException("Data of channel " + channel + " is not made of whole elements");
		}
		buffers.get(channel).write(data, 0, data.length);

		// For example, byte sizes 4 and 8 with 10 and 20 bytes buffered give min(2, 2) = 2 frames;
		// with 10 and 7 bytes, min(2, 0) = 0 and the call returns null.
		int frames = Integer.MAX_VALUE;
		for (ItemDescriptor item : descriptors.values()) {
			frames = Math.min(frames, buffers.get(item.getId()).size() / item.getByteSize());
		}
		if (frames == 0) {
			return null;
		}

		Map<ItemDescriptor, byte[]> items = new HashMap<ItemDescriptor, byte[]>();
		for (ItemDescriptor item : descriptors.values()) {
			ByteArrayOutputStream buffer = buffers.get(item.getId());
			byte[] buffered = buffer.toByteArray();
			int length = frames * item.getByteSize();
			byte[] chunk = new byte[length];
			System.arraycopy(buffered, 0, chunk, 0, length);
			items.put(item, chunk);
			buffer.reset();
			// The tail past the cut stays for the next call: 10 bytes with 2 frames of 4 keep the
			// last 2.
			buffer.write(buffered, length, buffered.length - length);
		}
		EncodedData result = new EncodedData(items, framesDecoded, frames, frameLength);
		framesDecoded += frames;
		return result;
	}
}
