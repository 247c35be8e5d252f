/*
 * Fetches user photos over HTTP and keeps them in a DiskCache keyed by user id. request queues a
 * PhotoFetcher on one worker thread, so downloads run one at a time in the order they were
 * requested. The fetcher writes the body through the cache's store and then notifies observers on
 * that worker thread. Readers call exists or getInputStream, and a photo that is not yet stored
 * reads as null rather than as an error. The id set shared by request and the fetcher keeps
 * duplicate requests out of the queue until a download ends, whether it succeeds or fails.
 */
package com.dalbevio.utils;

import android.os.Environment;
import android.util.Log;

import com.dalbevio.GlobalData;
import com.dalbevio.application.SocialraysLbsApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads user photos by user id on a worker thread into a DiskCache. Observers are notified
 * after each photo is stored.
 */
public class RemoteResourceManager extends Observable {

    private static final String TAG = "RemoteResourceManager";

    private final DiskCache mDiskCache;

    /**
     * A single thread, so fetches started by this manager never write the cache at the same time,
     * and requests run in order.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    // ids queued or downloading, so a photo is fetched once however often it is requested
    private final Set<String> mRequested = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Caches under the external storage's dalbevio/<cacheDirName> folder, as <id>.jpg.
     * 
     * @throws IllegalStateException when external storage cannot be used
     */
    public RemoteResourceManager(String cacheDirName) {
        // The FileDiskCache constructor throws IllegalStateException when storage is not mounted
        // or the folder cannot be made, so this constructor fails too; the DiskCache constructor
        // can be given a NullDiskCache instead.
        this(new FileDiskCache(cacheDirName));
    }

    public RemoteResourceManager(DiskCache cache) {
        mDiskCache = cache;
    }

    public boolean exists(String id) {
        return mDiskCache.exists(id);
    }

    /**
     * Queues the download of the user's photo. Does nothing after shutdown.
     */
    public void request(String id) {
        // add returns false when the id is already queued or downloading, so a second request is
        // dropped. The shutdown test comes first, which keeps execute from throwing
        // RejectedExecutionException and keeps a shut-down manager from adding ids to the set.
        if (mExecutor.isShutdown() || !mRequested.add(id)) {
            return;
        }
        mExecutor.execute(new PhotoFetcher(id));
    }

    /**
     * @return the cached photo, or null when it is not cached
     */
    public InputStream getInputStream(String id, int unused) throws IOException {
        // Checked first so that a photo not yet downloaded gives null instead of the
        // FileNotFoundException that opening a missing file raises, and with NullDiskCache instead
        // of its IOException.
        if (!mDiskCache.exists(id)) {
            return null;
        }
        return mDiskCache.getInputStream(id);
    }

    public void shutdown() {
        // shutdownNow interrupts the running fetch and drops the queued ones, and request ignores
        // every later call. Fetchers that were dropped never run, so their ids stay in mRequested.
        mExecutor.shutdownNow();
    }

    private class PhotoFetcher implements Runnable {

        private final String mId;

        PhotoFetcher(String id) {
            mId = id;
        }

        public void run() {
            try {
                // A fresh client for each photo; no connection state carries over between fetches.
                HttpClient httpClient = new DefaultHttpClient();
                // The session id is sent twice, once in the query string and once in the cookie
                // header below.
                HttpGet httpGet = new HttpGet(GlobalData.getFullUrl(Constants.API_USER_PHOTO
                        + mId + "&JSESSIONID=" + SocialraysLbsApplication.getSessionId()));
                // the session pair of the login cookie
                httpGet.setHeader(Constants.COOKIE, SocialraysLbsApplication.getSessionId());
                HttpResponse response = httpClient.execute(httpGet);
                // Any status other than the HTTP200 constant stores nothing and notifies no one.
                if (response.getStatusLine().getStatusCode() != Constants.HTTP200) {
                    Log.d(TAG, "Photo of " + mId + " not fetched: " + response.getStatusLine());
                    // The body is consumed even when the request fails, so the response's
                    // resources are released.
                    EntityUtils.consume(response.getEntity());
                    return;
                }
                InputStream is = response.getEntity().getContent();
                try {
                    // store logs its own write failures and returns normally, so control reaches
                    // the notification below even when nothing was saved.
                    mDiskCache.store(mId, is);
                } finally {
                    // Closed in finally, so the connection stream is released even if store
                    // throws.
                    is.close();
                }
                // setChanged is required because Observable.notifyObservers does nothing unless
                // the changed flag is set. Observers get no argument, so they must query exists or
                // getInputStream for the ids they care about.
                setChanged();
                notifyObservers();
            } catch (IOException e) {
                Log.d(TAG, "Photo of " + mId + " not fetched", e);
            } finally {
                // Removed whatever the outcome, so a photo that failed can be requested again.
                mRequested.remove(mId);
            }
        }
    }

    /**
     * Files <id>.jpg in a folder of external storage that holds a .nomedia file. A photo is
     * written to <id>.jpg.tmp first and renamed when complete.
     */
    private static class FileDiskCache implements DiskCache {

        private static final String NOMEDIA = ".nomedia";

        private static final String TMP = ".tmp";

        private final File mStorageDirectory;

        FileDiskCache(String dirName) {
            // Checked before any file work. A read-only mount is a different state and also fails
            // here.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new IllegalStateException("External storage is not mounted");
            }
            mStorageDirectory = new File(Environment.getExternalStorageDirectory(),
                    Constants.DALBEVIO + File.separator + dirName);
            // The result is ignored because the isDirectory check below covers both cases: a
            // folder that already existed and one just made.
            mStorageDirectory.mkdirs();
            File nomedia = new File(mStorageDirectory, NOMEDIA);
            try {
                // createNewFile returns false without an error when the file already exists, so
                // reopening an existing cache passes.
                nomedia.createNewFile();
            } catch (IOException e) {
                throw new IllegalStateException("Unable to create nomedia file.");
            }
            // One final check that covers both the mkdirs and the createNewFile outcomes.
            if (!mStorageDirectory.isDirectory() || !nomedia.exists()) {
                throw new IllegalStateException(
                        "Unable to create storage directory and nomedia file.");
            }
        }

        public boolean exists(String id) {
            // Only the finished file counts, so a .tmp file left by a partial download never makes
            // a photo look cached.
            return getFile(id).exists();
        }

        public void store(String id, InputStream is) {
            File file = getFile(id);
            // The temp file sits in the same folder as the final file, so renameTo is a move
            // within one directory, and readers never see a half-written <id>.jpg.
            File tmp = new File(mStorageDirectory, file.getName() + TMP);
            try {
                OutputStream os = new FileOutputStream(tmp);
                try {
                    // Copies in 8 KB chunks until read returns -1 at the end of the stream. A read
                    // can return fewer bytes than the buffer holds, so only len bytes are written.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    // Closed before the rename, so every byte is in the temp file before it takes
                    // the final name.
                    os.close();
                }
                // renameTo reports failure by returning false, not by throwing. The temp file is
                // then removed and the photo stays uncached.
                if (!tmp.renameTo(file)) {
                    tmp.delete();
                }
            } catch (IOException e) {
                // The failure is logged and swallowed, so a caller can tell that a photo was not
                // saved only through exists.
                Log.d(TAG, "Unable to store " + id, e);
                tmp.delete();
            }
        }

        public InputStream getInputStream(String id) throws IOException {
            return new FileInputStream(getFile(id));
        }

        public File getFile(String id) {
            // The id goes into the file name unchanged.
            return new File(mStorageDirectory, id + Constants.JPG);
        }

        public void invalidate(String id) {
            // The delete result is ignored, so invalidating a photo that was never stored is not
            // an error.
            getFile(id).delete();
        }

        /**
         * Deletes every cached photo; the .nomedia file stays.
         */
        public void clear() {
            File[] files = mStorageDirectory.listFiles();
            // listFiles returns null when the folder is missing or unreadable.
            if (files == null) {
                return;
            }
            for (File file : files) {
                // .nomedia is kept, so media scanners keep skipping the folder after a clear.
                if (!NOMEDIA.equals(file.getName())) {
                    file.delete();
                }
            }
        }

        /**
         * Deletes downloads left unfinished.
         */
        public void cleanup() {
            File[] files = mStorageDirectory.listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                // Matches every name ending in .tmp, which covers any file that store never
                // renamed.
                if (file.getName().endsWith(TMP)) {
                    file.delete();
                }
            }
        }
    }
}
