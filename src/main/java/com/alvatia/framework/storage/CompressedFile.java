/*
 * Stores bytes in a file made of a plain ASCII header line followed by a deflate-compressed body.
 * open truncates or creates the file, writes the header uncompressed and keeps a buffered
 * deflating stream for write; openForReading checks the header line and wraps the rest in an
 * inflater that getInputStream hands out. Each instance serves one direction, and close releases
 * whichever stream it holds. If setup fails, both factories close the file stream they opened and
 * rethrow.
 */
package com.alvatia.framework.storage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Wrapper for input/output streams. Supports arbitrary files. Reads and writes
 * data compressed.
 */
final class CompressedFile {

	/**
	 * ASCII gives one byte per header character, which matches readHeader reading the header one
	 * byte at a time.
	 */
	private static final Charset charset = Charset.forName("US-ASCII");

	private final File file;
	/**
	 * Set only by openForWriting, while input is set only by openForReading, so close can check
	 * each one for null.
	 */
	private OutputStream output = null;

	private InputStream input = null;

	public static CompressedFile open(File file) throws IOException {
		CompressedFile cf = new CompressedFile(file);
		cf.openForWriting();
		return cf;
	}

	public static CompressedFile openForReading(File file) throws IOException, FileNotFoundException, InvalidHeaderException {
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			final String header = readHeader(bis);
			if (!isValidHeader(header)) {
				throw new InvalidHeaderException("Invalid header found: " + header);
			}

			CompressedFile cf = new CompressedFile(file);
			// The inflater reads from the same buffered stream the header came from, so bytes
			// already buffered past the '\n' are not lost.
			cf.input = new InflaterInputStream(bis);
			return cf;
		} catch (IOException e) {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException f) {
				}
			}
			// A failure while closing is swallowed so the caller sees the original exception,
			// including InvalidHeaderException.
			throw e;
		}
	}

	public void write(byte[] bytes) throws IOException {
		output.write(bytes);
	}

	public InputStream getInputStream() {
		if (input == null) {
			throw new IllegalStateException("CompressedFile not open for input");
		}

		return input;
	}

	/**
	 * Closing the output flushes the buffer and finishes the deflate stream; the compressed body
	 * is incomplete on disk until then.
	 */
	public void close() throws IOException {
		if (output != null) {
			output.close();
		}
		if (input != null) {
			input.close();
		}
	}

	private CompressedFile(File file) {
		this.file = file;
	}

	private void openForWriting() throws IOException {
		if (output != null) {
			throw new IllegalStateException("File already initialized");
		}

		file.getParentFile().mkdirs();
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file, false);
			// Written before the deflater is attached, so the header stays readable without
			// inflating.
			writeHeader(fos);
			output = new BufferedOutputStream(new DeflaterOutputStream(fos));
		} catch (IOException e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException f) {
				}
			}
			throw e;
		}
	}

	private static boolean isValidHeader(String header) {
		final String expectedHeader = "alvatia-compressed 1.0";
		// Exact match with no trimming, so a '\r' before the '\n' makes the header invalid.
		return header.equals(expectedHeader);
	}

	// The header is a plain ASCII line of at most 32 bytes, terminated by '\n'
	private static String readHeader(InputStream is) throws IOException {
		// The newline may come at index 31 at most, so a header is up to 31 characters.
		// "alvatia-compressed 1.0" is 21 characters plus '\n', 22 bytes.
		final byte data[] = new byte[32];
		// Reaching end of stream, or 32 bytes without a newline, throws InvalidHeaderException.
		for (int i = 0; i < data.length; i++) {
			int b = is.read();

			if (b == -1) {
				throw new InvalidHeaderException("Header not found");
			}

			if (b == '\n') {
				return new String(data, 0, i, charset);
			} else {
				data[i] = (byte) b;
			}
		}

		throw new InvalidHeaderException("Header not found");
	}

	private static OutputStream writeHeader(OutputStream stream) throws IOException {
		stream.write("alvatia-compressed 1.0".getBytes(charset));
		stream.write('\n');
		return stream;
	}

}
