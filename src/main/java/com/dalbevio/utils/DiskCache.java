/*
 * Declares a file cache keyed by string id: store from a stream, read back as stream or file,
 * invalidate, clear.
 */
package com.dalbevio.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface DiskCache {
    public boolean exists(String id);
    public void store(String id, InputStream is);
    public InputStream getInputStream(String id) throws IOException;
    public File getFile(String id);
    public void invalidate(String id);
    public void clear();
    public void cleanup();
}
