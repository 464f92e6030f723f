package com.alvatia.framework.storage;

import com.alvatia.framework.data.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class CompressedTrack implements DataSource {

	private final File file;
	private final long length;
	private final int count;

	public CompressedTrack(File file, long length, int count) {
		this.file = file;
		this.length = length;
		this.count = count;
	}

	@Override
	public InputStream openStream() throws IOException, FileNotFoundException {
		CompressedFile cf = CompressedFile.openForReading(file);
		// The stream is cut or zero-padded to exactly getLength() bytes. Closing it also closes
		// the inflater stream.
		return new LimitedInputStream(cf.getInputStream(), getLength());
	}

	@Override
	public long getLength() {
		// Total size is length times count, computed as long. For example, 4 and 100 give 400.
		return length * count;
	}

}
