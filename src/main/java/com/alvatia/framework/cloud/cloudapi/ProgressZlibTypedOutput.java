/*
 * Turns a data source into a zlib-compressed request body for Retrofit and reports read progress
 * while doing so. writeTo wraps the source stream in ProgressInputStream, which counts the raw
 * bytes pulled from the source. It then wraps that in a DeflaterInputStream and copies the
 * compressed bytes to the output. Each counted read may call onProgress, which subclasses supply.
 * After the copy, it checks that the count matches the source's declared length.
 */
package com.alvatia.framework.cloud.cloudapi;

import com.alvatia.encoding.ItemDescriptor;
import com.alvatia.framework.data.DataSource;
import com.google.common.base.Preconditions;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterInputStream;

import retrofit.mime.TypedOutput;

public abstract class ProgressZlibTypedOutput implements TypedOutput {

	private DataSource source;
	private ItemDescriptor fileInfo;

	public ProgressZlibTypedOutput(DataSource source, ItemDescriptor fileInfo) {
		this.source = source;
		this.fileInfo = fileInfo;
	}

	@Override
	public String fileName() {
		return fileInfo.getId();
	}

	@Override
	public long length() {
		// Returns -1, the Retrofit value for an unknown length, because the compressed size is
		// only known once the copy has run.
		return -1;
	}

	@Override
	public String mimeType() {
		return "application/zlib";
	}

	@Override
	public void writeTo(OutputStream out) throws IOException {
		// Progress is counted on the uncompressed side, so the fraction compares source bytes with
		// source.getLength(), not bytes written to out.
		ProgressInputStream progressInputStream = new ProgressInputStream(
			source.openStream(),
			source.getLength()
		);

		InputStream deflaterInputStream = null;

		try {
			deflaterInputStream = new DeflaterInputStream(progressInputStream);

			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = deflaterInputStream.read(buffer, 0, buffer.length)) != -1) {
				out.write(buffer, 0, bytesRead);
			}
		} finally {
			try {
				// Closing the deflater also closes the wrapped ProgressInputStream and so the
				// source stream; the counter stays readable afterwards.
				deflaterInputStream.close();
			} catch (IOException e) {
				// Ignore close exception
			}
		}

		// Runs after the streams are closed, so a source that ends before its declared length
		// fails here even though the copy itself succeeded.
		Preconditions.checkState(
			progressInputStream.getBytesRead() == source.getLength(),
			"Not all source bytes read"
		);
	}

	public abstract void onProgress(float progress);

	private class ProgressInputStream extends FilterInputStream {

		private long bytesRead = 0;
		private final long totalLength;
		private float lastProgress;

		/**
		 * totalLength is the divisor for every progress fraction and should be the source's full
		 * uncompressed length.
		 */
		public ProgressInputStream(InputStream in, long totalLength) {
			super(in);

			this.totalLength = totalLength;
			this.lastProgress = 0f;
		}

		@Override
		public synchronized int read() throws IOException {
			int singleRead = super.read();

			if (singleRead != -1) {
				bytesRead ++;
				notifyProgress();
			}
			return singleRead;
		}

		@Override
		public synchronized int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
			int bulkRead = super.read(buffer, byteOffset, byteCount);

			if (bulkRead != -1) {
				bytesRead += bulkRead;
				notifyProgress();
			}
			return bulkRead;
		}

		public synchronized long getBytesRead() {
			return bytesRead;
		}

		/**
		 * Reports only when the fraction has grown by at least 0.01 since the last report, or has
		 * reached exactly 1. Example with totalLength 10000: 50 bytes gives 0.005, which is
		 * skipped; 200 bytes gives 0.02, which is reported and becomes lastProgress.
		 */
		private void notifyProgress() {
			float progress = (float) bytesRead / (float) totalLength;
			if (progress == 1 || progress - lastProgress >= 0.01f) {
				lastProgress = progress;
				ProgressZlibTypedOutput.this.onProgress(progress);
			}
		}
	}
}
