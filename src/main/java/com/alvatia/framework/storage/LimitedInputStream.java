package com.alvatia.framework.storage;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Delivers exactly {@code limit} bytes; once the underlying stream ends, the
 * rest is padded with zeros.
 */
class LimitedInputStream extends BufferedInputStream {

	private final long limit;
	private long position;

	private boolean endReached;

	public LimitedInputStream(InputStream in, long limit) {
		super(in);
		this.limit = limit;

		this.position = 0;
		this.endReached = false;
	}

	/**
	 * Routed through the three-argument read so the limit and padding apply.
	 */
	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Also routed through the three-argument read, so a single byte counts against the limit.
	 */
	@Override
	public int read() throws IOException {
		byte[] one = new byte[1];
		return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
	}

	/**
	 * Skips by reading, so skipped bytes count against the limit. It may skip fewer bytes than
	 * asked, as skip may.
	 */
	@Override
	public long skip(long byteCount) throws IOException {
		int skipped = read(new byte[(int) Math.max(0, Math.min(byteCount, 8192))]);
		return Math.max(skipped, 0);
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int byteCount) throws IOException {
		int bytesRead = -1;

		// Once limit bytes have been delivered, this returns -1 even if the underlying stream has
		// more data.
		if (position >= limit) {
			return bytesRead;
		}

		long bytesToRead = limit - position;

		// After the underlying stream ends once, it is never read again. Every later read returns
		// zeros.
		if (!endReached) {
			if (bytesToRead > byteCount) {
				bytesToRead = byteCount;
			}

			try {
				bytesRead = super.read(buffer, offset, (int) bytesToRead);
			} catch (EOFException e) {
				// treated like the end of the stream
			}

			if (bytesRead == -1) {
				endReached = true;
			}
		} else {
			bytesRead = -1;
		}

		if (bytesRead == -1) {
			// Padding is capped by both the remaining bytes and the request. With limit 100, 60
			// read and a request of 64, it gives 40 zeros.
			if (bytesToRead > byteCount) {
				bytesToRead = byteCount;
			}

			for (int i = 0; i < bytesToRead; i++) {
				buffer[offset + i] = 0;
			}

			bytesRead = (int) bytesToRead;
		}

		if (bytesRead != -1) {
			position += bytesRead;
		}

		return bytesRead;
	}

}
