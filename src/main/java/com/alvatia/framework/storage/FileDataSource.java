/*
 * Adapts a file to DataSource: each openStream call wraps a new buffered FileInputStream over it,
 * which the caller must close, and getLength reports the file's current size, 0 when it does not
 * exist.
 */
package com.alvatia.framework.storage;

import com.alvatia.framework.data.DataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

class FileDataSource implements DataSource {

	private File file;

    public FileDataSource(File file) {
    	this.file = file;
    }

	@Override
    public InputStream openStream() throws IOException, FileNotFoundException {
        return new BufferedInputStream(new FileInputStream(file));
    }
	
	@Override
	public long getLength() {
		return file.length();
	}

}
