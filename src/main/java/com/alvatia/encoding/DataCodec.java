/*
 * Runs a channel's raw bytes through a TrackProcessor and then a FrameDecoder, both built from the
 * same item descriptors and frame length, and returns the decoded EncodedData.
 */
package com.alvatia.encoding;

import com.alvatia.encoding.analysis.TrackProcessor;
import com.alvatia.encoding.exception.DataException;

import java.util.List;

public class DataCodec {

	private final TrackProcessor encoder;

	private final FrameDecoder decoder;

	public DataCodec(List<ItemDescriptor> itemDescriptors, float frameLength, String alignmentTrackId, int bcgExpansionRatio) {
		encoder = new TrackProcessor(itemDescriptors, alignmentTrackId, frameLength);
		decoder = new FrameDecoder(frameLength, itemDescriptors);
	}

	public EncodedData decode(byte[] data, String channel, double startTime) throws EncodingException {
		byte[] encoded = encoder.process(channel, data, startTime);
		try {
			return decoder.decode(channel, encoded);
		} catch (DataException e) {
			// Only the DataException's message is kept; its cause and stack trace are not chained.
			throw new EncodingException(e.getMessage());
		}
	}

}
