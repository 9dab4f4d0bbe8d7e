/*
 * Downloads a URL into a local file on a background AsyncTask, resuming after the bytes the file
 * already holds; requestSize instead sends only a HEAD to read the content length. request first
 * looks up an asset's URL through RFSVideoLink, and the lookup's completion callback starts the
 * download, while requestAsset and requestSize start it directly. downloadLock guards swapping the
 * current task and every delegate callback. A task reports only while it is still the current one,
 * so a replaced or stopped download stays silent. Completion reports status 0 on success and -1 on
 * failure.
 */
package com.zalreza.android.core.services.rfs;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.util.Log;

import com.zalreza.android.core.services.Session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class RFSFile implements RFSVideoLink.Delegate
{
    @SuppressWarnings("WeakerAccess")
    public interface Delegate
    {
        void rfsFileDataReceived(RFSFile sender, File file, long bytes_received);
        void rfsFileComplete(RFSFile sender, File file, int status);

        void rfsFileGotSize(RFSFile rfsFile, long sizeInBytes);
    }

    private Delegate delegate;
    private boolean wantsUpdates;
    private final RFSVideoLink rfsVideoLink;
    private DownloadFileTask downloadTask = null;
    private final Object downloadLock = new Object();
    private File file;
    private String data_url;
    /**
     * -1 means the size is unknown, and the task then takes it from Content-Length.
     */
    private long total_bytes;
    /**
     * Length of the local file when the download started, sent as the Range start so only the
     * remaining bytes are fetched.
     */
    private long bytes_to_ignore;
    /**
     * Status shared with the running task: -1 while it works, 0 on success, passed to
     * rfsFileComplete.
     */
    private int error;
    private boolean getSize;


    public RFSFile() {
        rfsVideoLink = new RFSVideoLink(null);
    }

    public void wantUpdates(boolean want) {
        wantsUpdates = want;
    }

    public long fileSize() {
        return total_bytes;
    }



    @SuppressWarnings("unused")
    public void request(Session session, long assetId, File file, long totalBytes, Delegate delegate) {
        stop();

        this.delegate = delegate;
        this.file = file;
        total_bytes = totalBytes;
        // File.length is 0 for a missing file, so a fresh download sends no Range header; the
        // caller's totalBytes is kept, and the Content-Length estimate does not overwrite it.
        bytes_to_ignore = file.length();

        error = 0;
        // Passing this as the callback target continues the flow in rfsVideoLinkComplete or
        // rfsVideoLinkFailed.
        rfsVideoLink.request(session, assetId, this);
    }

    @Override
    public void rfsVideoLinkComplete(String url, String msg) {
        synchronized (downloadLock) {
            // A running task is cancelled before its replacement starts, and it stays silent
            // because downloadTask no longer refers to it.
            if (downloadTask != null) {
                downloadTask.cancel(true);
            }

            downloadTask = new DownloadFileTask();
            // Set before executeOnExecutor so the new task reads this URL.
            data_url = url;
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void rfsVideoLinkFailed(int errorType, String errorMessage) {
        // Captured before stop clears delegate, so the failure can still be reported with status
        // -1.
        Delegate strongDelegate = delegate;

        stop();
        if (strongDelegate != null)
            strongDelegate.rfsFileComplete(this, file, -1);
    }

    public void requestAsset(String url, File file, Delegate delegate) {
        synchronized (downloadLock) {
            stop();

            this.delegate = delegate;
            this.file = file;
            // -1 lets the task fill total_bytes from the reply's Content-Length.
            total_bytes = -1;
            bytes_to_ignore = file.length();

            error = 0;
            downloadTask = new DownloadFileTask();
            data_url = url;
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void requestSize(String url, Delegate delegate) {
        synchronized (downloadLock) {
            stop();

            this.delegate = delegate;
            this.file = null;
            total_bytes = -1;
            bytes_to_ignore = 0;

            error = 0;
            downloadTask = new DownloadFileTask();
            data_url = url;
            // With getSize set, the task only sends HEAD and reports through rfsFileGotSize; file
            // is null because nothing is written.
            getSize = true;
            downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void stop() {
        synchronized (downloadLock) {
            rfsVideoLink.stop();

            if (downloadTask != null) {
                downloadTask.cancel(true);
                downloadTask = null;
            }

            delegate = null;
            // Cleared so that a later download is not treated as a size query.
            getSize = false;
        }
    }

    @SuppressWarnings("VisibleForTests")
    @SuppressLint("StaticFieldLeak")
    private class DownloadFileTask extends AsyncTask<Void, Long, Void> {
        private HttpURLConnection conexion;
        private InputStream input;
        private RandomAccessFile output;

        @SuppressWarnings("EmptyCatchBlock")
        private void cleanUp() {
            try {

                if (input != null)
                    input.close();
                input = null;

                if (output != null)
                    output.close();
                output = null;

                if (conexion != null)
                    conexion.disconnect();
                conexion = null;

            } catch (Exception ignored) {
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Starts as failure, so each early return below reports -1 unless it sets another
            // value.
            error = -1;

            try {
                URL url = new URL(data_url);

                conexion = (HttpURLConnection) url.openConnection();

                if (getSize) {
                    conexion.setRequestMethod("HEAD");
                    conexion.connect();

                    int responseCode = conexion.getResponseCode();
                    if (responseCode < 200 || responseCode > 206)
                    {
                        error = -1;
                        return null;
                    }

                    // getContentLengthLong returns -1 when no length is sent, so rfsFileGotSize
                    // can receive -1 on success as well as on failure.
                    total_bytes = conexion.getContentLengthLong();
                    return null;
                }

                conexion.setRequestMethod("GET");

                if (bytes_to_ignore > 0) {
                    // we have bytes in our local file
                    // request all data AFTER that range
                    conexion.setRequestProperty("Range", "bytes=" + bytes_to_ignore + "-");
                }

                conexion.connect();

                // check response is in the OK range
                int responseCode = conexion.getResponseCode();
                if (responseCode < 200 || responseCode > 206) {
                    // 416: nothing follows the bytes on disk, so the file is already complete.
                    error = (responseCode == 416 && bytes_to_ignore > 0) ? 0 : -1;
                    return null;
                }
                // A 206 body follows the bytes on disk; a server that ignores the Range sends the
                // whole file (200), which is written from the start.
                long offset = (responseCode == 206) ? bytes_to_ignore : 0;
                long cl = conexion.getContentLengthLong();
                if (cl > 0 && total_bytes < 0)
                    total_bytes = offset + cl;

                // download the file
                input = new BufferedInputStream(conexion.getInputStream());

                output = new RandomAccessFile(file, "rw");
                // "rw" creates the file if needed; writing starts at the body's offset.
                output.seek(offset);

            } catch (IOException e) {

                e.printStackTrace();
                error = -1;
                return null;
            }

            // 100kb size
            byte data[] = new byte[1024 * 100];

            int count;
            try {
                // Each read returns at most 102,400 bytes and returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    // Cancellation is seen only after a read, and that chunk is not written. The
                    // shared error is left to the task that replaced this one.
                    if (isCancelled()) {
                        return null;
                    }

                    // publish the amount of data we just received
                    if (wantsUpdates)
                        publishProgress((long) count);

                    output.write(data, 0, count);
                }

                error = 0;

            } catch (IOException e) {
                error = -1;
            }

            // A size mismatch is only logged; rfsFileComplete still receives the status set above.
            if (file.exists()) {
                if (total_bytes >= 0) {
                    if (file.length() != total_bytes) {
                        Log.v("RFSFile", String.format(Locale.US, "File %s is different size than expected by %d bytes", file.getName(), file.length() - total_bytes));
                    }
                }
            }

            return null;
        }

        @Override
        protected void onCancelled(Void result) {
            synchronized (downloadLock) {
                cleanUp();
            }
        }

        @Override
        protected void onProgressUpdate(Long... bytes) {
            synchronized (downloadLock) {
                // Runs on the main thread, and drops updates from a task that has been replaced or
                // stopped.
                if (delegate != null && downloadTask == this) {
                    delegate.rfsFileDataReceived(RFSFile.this, file, bytes[0]);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            synchronized (downloadLock) {
                // Resources are freed before the current-task check, so a replaced task still
                // closes its connection and file.
                cleanUp();

                if (downloadTask != this)
                    return;

                if (delegate != null) {
                    // A size query reports total_bytes, which stays -1 when the HEAD failed.
                    if (getSize)
                        delegate.rfsFileGotSize(RFSFile.this, total_bytes);
                    else
                        delegate.rfsFileComplete(RFSFile.this, file, error);
                }
            }
        }
    }
}
