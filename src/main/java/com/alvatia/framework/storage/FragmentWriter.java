/*
 * Writes encoded samples of one session into per-track compressed files. On the first write, every
 * file in trackFiles is opened at once and kept in openFiles. close empties that state, so a later
 * write opens and truncates every file again. write and close are synchronized because they share
 * openFiles.
 */
package com.alvatia.framework.storage;

import com.alvatia.encoding.EncodedData;
import com.alvatia.framework.data.HasStartTime;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

class FragmentWriter {	
	
	public static String getFileExtension() {
		return "dat.gz";
	}
	
	private final HasStartTime session;
	private final Map<String, File> trackFiles;
	private Map<String, CompressedFile> openFiles;
	
	public FragmentWriter(HasStartTime session, Map<String, File> trackFiles) {
		this.session = session;
		this.trackFiles = trackFiles;
		this.openFiles = null;
	}
	
	public synchronized void close() {
		if (isSetUp()) {
			for (String trackName : openFiles.keySet()) {
				try {
					openFiles.get(trackName).close();
				} catch (IOException e) {
					// we tried to say goodbye, there is nothing more
				}
			}
			openFiles = null;
		}
	}
	
	public synchronized void write(EncodedData samples, HasStartTime fragment) throws IOException {
		if (!isSetUp()) {
			setUp();
		}
		
		// This check runs after setup, so the files are already opened and truncated when it
		// throws.
		if (fragment.getSessionId() != session.getSessionId()) {
			throw new IllegalStateException("Fragment belongs to different session");
		}
		
		for (String trackName : samples.getNames()) {
			CompressedFile file = openFiles.get(trackName);
			// A track name with no file throws, and tracks handled earlier in the same call have
			// already been written.
			if (file == null) {
				throw new IOException("Compressed file for track '" + trackName + "' not found");
			}
			
			file.write(samples.getItemData(trackName));
		}		
	}
	
	private boolean isSetUp() {
		return openFiles != null;
	}
	
	private void setUp() throws IOException {
		if (isSetUp()) {
			throw new IllegalStateException("Setup already called");
		}
		
		openFiles = new TreeMap<String, CompressedFile>();		
		Set<String> trackNames = trackFiles.keySet();
		
		try {
			for (String trackName : trackNames) {			
				CompressedFile file = CompressedFile.open(trackFiles.get(trackName));
				openFiles.put(trackName, file);
			}
		} catch (IOException e) {			
			// Closes the files opened so far and sets openFiles to null, so the next write tries
			// setup again.
			close();
			throw e;
		}
	}
	
}
