/*
 * A disk cache that keeps nothing. Every lookup misses and every write is dropped, so a caller
 * that checks exists before reading never reaches the IOException. It can be handed to
 * RemoteResourceManager(DiskCache) in place of a file cache.
 */
package com.dalbevio.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A DiskCache that stores nothing, used when external storage cannot be used.
 */
public class NullDiskCache implements DiskCache {

    public boolean exists(String id) {
        return false;
    }

    public void store(String id, InputStream is) {
    }

    public InputStream getInputStream(String id) throws IOException {
        throw new IOException("NullDiskCache does not store anything");
    }

    public File getFile(String id) {
        return null;
    }

    public void invalidate(String id) {
    }

    public void clear() {
    }

    public void cleanup() {
    }
}
