/*
 * Presents one compressed track file as a DataSource of frameCount times frameSize bytes. Each
 * openStream call opens and checks the file anew and wraps the inflated data in a
 * LimitedInputStream, so the reader gets exactly getLength bytes, zero-padded if the file holds
 * fewer.
 */
package com.alvatia.framework.storage;

import com.alvatia.framework.data.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class CompressedTrack implements DataSource {

	private final File file;
	private final long frameCount;
	private final int frameSize;

	public CompressedTrack(File file, long frameCount, int frameSize) {
		this.file = file;
		this.frameCount = frameCount;
		this.frameSize = frameSize;
	}

	@Override
	public InputStream openStream() throws IOException, FileNotFoundException {
		CompressedFile cf = CompressedFile.openForReading(file);
		return new LimitedInputStream(cf.getInputStream(), getLength());
	}

	@Override
	public long getLength() {
		// Total size is frameCount times frameSize, computed as long. For example, 4 and 100 give 400.
		return frameCount * frameSize;
	}

}
