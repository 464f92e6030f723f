/*
 * Supplies data as a stream opened on demand, plus a length as a long.
 */
package com.alvatia.framework.data;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {
    public InputStream openStream() throws IOException;

    public long getLength();
}
