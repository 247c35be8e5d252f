/*
 * Two external-storage helpers: one reports whether storage is mounted for reading and writing,
 * the other returns the absolute path of a tmp folder under its root without creating it.
 */
package com.dalbevio.utils;

import android.os.Environment;

import java.io.File;

public class MemUtils {
    private static final String TAG = "MemUtils";
    private static final String TMP_FOLDER = "tmp";

    public static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    public static String getExtTmpFolder() {
        File ext = Environment.getExternalStorageDirectory();
        File f = new File(ext, TMP_FOLDER);
        return f.getAbsolutePath();
    }
}
