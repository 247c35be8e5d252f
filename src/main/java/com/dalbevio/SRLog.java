/*
 * Sends log messages to Android's Log and also appends them to a text file in the app's files
 * directory, filtered by a shared minimum level. init must run first to set LogPath; until then
 * messages reach only Log. readLogContent, copyLogFile and copyLogCat read that file, or the
 * device's logcat dump, so it can be shown or copied elsewhere.
 */
package com.dalbevio;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class SRLog {
	/**
	 * Minimum level that the methods below check against. It is volatile so that a change made by
	 * setVerbose is seen on every thread. The default, DEBUG, lets e, w, i and d through and drops
	 * v.
	 */
	public static volatile int LogLevel = Log.DEBUG;
    private static String TAG = "SRLog";
    
    private static final String LogName = "SRLog.txt";
    /**
     * Null until init runs; writeFileLog skips the file while it is null.
     */
    public static String LogPath;
    
    private static final int BufferSize = 1024;

    public static void init(Context context) {
        LogPath = new File(context.getFilesDir(), LogName).getAbsolutePath();
    }

	public static void e(String tag, String msg) {
		// Android's level constants rise from VERBOSE to ERROR, so a message passes when its level
		// is at or above LogLevel. With LogLevel set to INFO, e, w and i pass.
		if (Log.ERROR >= LogLevel) {
			Log.e(tag, msg);
			writeFileLog(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (Log.WARN >= LogLevel) {
			Log.w(tag, msg);
			writeFileLog(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (Log.INFO >= LogLevel) {
			Log.i(tag, msg);
			writeFileLog(tag, msg);
		}
	}

	public static void d(String tag, String msg) {
		if (Log.DEBUG >= LogLevel) {
			Log.d(tag, msg);
			writeFileLog(tag, msg);
		}
	}

	public static void v(String tag, String msg) {
		if (Log.VERBOSE >= LogLevel) {
			Log.v(tag, msg);
			writeFileLog(tag, msg);
		}
	}

	/**
	 * Opens the file in append mode for each message and closes it in finally, so nothing stays
	 * open between calls. A write failure is reported to Log only. Each line holds a timestamp,
	 * the tag and the message.
	 */
	private static void writeFileLog(String tag, String msg) {
		if (LogPath == null) {
            return;
        }

        BufferedWriter printer = null;
        try {
            printer = new BufferedWriter(new FileWriter(LogPath, true));
            printer.write(String.format("%sJ %s:%s\n",
                    DateFormat.format("MM/dd/yy h:mm:ssaa",
                            System.currentTimeMillis()), tag, msg));
        } catch (IOException e) {
            Log.w(TAG, String.format("Failed to write the log, %s", LogPath));
        } finally {
            if (printer != null) {
                try {
                    printer.close();
                } catch (Exception e) {
                    // Nothing we can do here, ignore
                }
            }

        }
	}

    /**
     * Returns the whole file with each line ending in a newline, or null when the file is missing
     * or unreadable.
     */
    public static String readLogContent() {
        BufferedReader bis = null;
        StringBuilder sb = new StringBuilder();
        try {
            bis = new BufferedReader(new FileReader(LogPath));

            String line = null;
            while ((line = bis.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Log file not found:" + e);
            return null;
        } catch (IOException e) {
            Log.w(TAG, "Failed to read log file:" + e);
            return null;
        } finally {
            try {
                bis.close();
            } catch (Exception e) {
                // Nothing we can do here, ignore
            }
        }

        return sb.toString();
    }

    /**
     * Creates the target file and its parent folders if they are missing; failures there are only
     * logged. It then copies the log file over the target in 1024-byte chunks. The log lines this
     * method writes about the target land in the log file before the copy starts, so they appear
     * in the copy. Returns false on a missing source or an I/O error.
     */
    public static boolean copyLogFile(File cacheLogFile) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            SRLog.i(TAG, "cache file exists:" + cacheLogFile.exists());
            if (!cacheLogFile.exists()) {
                try {
                    File cacheParent = cacheLogFile.getParentFile();
                    if (!cacheParent.exists()) {
                        SRLog.i(TAG, "cache file created:" + cacheParent.mkdirs());
                    }

                    SRLog.i(TAG, "cache file created:" + cacheLogFile.createNewFile());
                } catch (Exception e) {
                    SRLog.i(TAG, "Exception thrown when create new file:" + e.getMessage());
                }
            }

            bis = new BufferedInputStream(new FileInputStream(LogPath));
            // A FileOutputStream opened without append replaces any earlier content of the target.
            bos = new BufferedOutputStream(new FileOutputStream(cacheLogFile));
            byte[] b = new byte[BufferSize];
            int len;
            while ((len = bis.read(b)) != -1) {
                bos.write(b, 0, len);
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                bis.close();
            } catch (Exception e) {
                // Nothing we can do here, ignore
            }
            try {
                bos.close();
            } catch (Exception e) {
                // Nothing we can do here, ignore
            }
        }

        return true;
    }

    public static void setVerbose(boolean verbose) {
        // true lets every level through; false sets INFO, which drops d and v.
        LogLevel = (verbose ? Log.VERBOSE : Log.INFO);
    }

    /**
     * Runs logcat with -d, which dumps the current buffer and exits, so the read loop ends at the
     * end of its output. The target is created first if missing and then overwritten. Returns
     * false on an I/O error.
     */
    public static boolean copyLogCat(File logCatFile) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            if (!logCatFile.exists()) {
                logCatFile.getParentFile().mkdirs();
                logCatFile.createNewFile();
            }

            ArrayList<String> commandLine = new ArrayList<String>();
            commandLine.add("logcat");
            commandLine.add("-d");

            // Dump the log
            Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));

            bis = new BufferedInputStream(process.getInputStream());
            bos = new BufferedOutputStream(new FileOutputStream(logCatFile));
            byte[] b = new byte[BufferSize];
            int len;
            while ((len = bis.read(b)) != -1) {
                bos.write(b, 0, len);
            }
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                bis.close();
            } catch (Exception e) {
                // Nothing we can do here, ignore
            }
            try {
                bos.close();
            } catch (Exception e) {
                // Nothing we can do here, ignore
            }
        }

        return true;
    }
}
