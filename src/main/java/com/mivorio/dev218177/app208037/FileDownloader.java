/*
 * Downloads one URI at a time to a local file on the IntentService worker thread and reports each
 * stage by broadcast: DOWNLOADING when the transfer starts, PROGRESS as bytes arrive, then
 * DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the main thread before an intent is
 * queued, so a cancel request acts at once on the running download by setting the shared volatile
 * flags. onHandleIntent later drops the queued cancel intent. fetchFile holds a Wi-Fi lock around
 * FileFetcher.fetch. ProgressReporter sums the written bytes and returns the cancel flag each time
 * the fetcher asks for it.
 */
package com.mivorio.dev218177.app208037;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mivorio.dev218177.app208037.FileDownloader.action.CANCEL";

    private static final String BCAST_DOWNLOADED = "com.mivorio.dev218177.app208037.FileDownloader.broadcast.DOWNLOADED";
    private static final String BCAST_DOWNLOADING = "com.mivorio.dev218177.app208037.FileDownloader.broadcast.DOWNLOADING";
    private static final String BCAST_PROGRESS = "com.mivorio.dev218177.app208037.FileDownloader.broadcast.PROGRESS";
    private static final String BCAST_CANCELLED = "com.mivorio.dev218177.app208037.FileDownloader.broadcast.CANCELLED";
    private static final String BCAST_ERROR = "com.mivorio.dev218177.app208037.FileDownloader.broadcast.ERROR";
    
    private static final String EXTRA_FROM_URI = "com.mivorio.dev218177.app208037.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev218177.app208037.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev218177.app208037.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev218177.app208037.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev218177.app208037.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev218177.app208037.extra.AUTOPLAY";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev218177.app208037.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev218177.app208037.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev218177.app208037.extra.ERROR_MESSAGE";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
     * during a download, so it must be volatile.
     */
    private volatile boolean cancelled;
    /**
     * URI of the download being handled; onStartCommand, on the main thread, compares each cancel
     * request against it.
     */
    private volatile String sourceUri;

    /**
     * Null until the first fetch starts, which is why both cancel paths check it before setting
     * its flag; replaced at the start of every fetch.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        // Stopping the service also stops a running fetch at its next progress check, because the
        // reporter hands this flag to the fetcher.
        this.cancelled = true;
        if(progressReporter != null) {
            progressReporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri))) {
                    this.cancelled = true;
                    if(this.progressReporter != null) {
                        this.progressReporter.cancelled = true;
                    }
                    broadcastCancelled(this.sourceUri);
                }
                // A cancel is queued, and skipped by onHandleIntent, so the downloads queued
                // before it still run and the service stops after the last of them.
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents take effect in onStartCommand; here they are only taken off the queue.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // A cancel of the download before this one does not carry over to it.
        this.cancelled = false;
        // Kept in the field rather than a local so onStartCommand can match cancel requests
        // against it while the fetch runs.
        this.sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String workingPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so a request without this extra replaces an existing file.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (this.sourceUri == null || workingPath == null) {
            broadcastError(this.sourceUri, "Invalid Parameters");
        } else {
            File file = fetchFile(this.sourceUri, workingPath, acceptHeader, unacceptableMimeTypes, overwrite);

            // Checked before the file result, so a download stopped by cancel reports CANCELLED,
            // not DOWNLOADED, even when fetchFile returned a file.
            if (cancelled) {
                broadcastCancelled(this.sourceUri);
            } else if (file != null) {
                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                String absolutePath = file.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BCAST_DOWNLOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, this.sourceUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
                broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Downloads into the target unless the file already exists and overwrite is false. In that
     * case the existing file is returned with no network access and no DOWNLOADING broadcast, and
     * onHandleIntent still reports it as DOWNLOADED. Returns null after an IOException, once ERROR
     * has been broadcast.
     */
    private File fetchFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) return null;
        
        File workingFile = new File(toPath);
        if (workingFile.isDirectory()) {
            String guessedFilename = URLUtil.guessFileName(fromUri, null, null);
            if (guessedFilename == null) throw new IllegalArgumentException("Could not determine filename.");
            workingFile = new File(workingFile, guessedFilename);
        }

        if (overwrite || !workingFile.exists()) {
            WifiManager wm = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
            // A full-mode lock keeps the Wi-Fi radio active for the length of the download.
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wl != null) {
                    // Turning off reference counting lets the single release in finally free the
                    // lock, however many acquires succeeded.
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException uoex) {
                        // will unlock/release later but won't throw another up the chain...
                        uoex.printStackTrace();
                    }
                }

                String absolutePath = workingFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(EXTRA_TO_PATH, absolutePath);
                sendBroadcast(broadcastIntent);

                // A fresh reporter per download starts the byte count at zero and becomes the one
                // that the cancel paths flag.
                progressReporter = new ProgressReporter(fromUri);
                FileFetcher.fetch(fromUri, workingFile, acceptHeader, unacceptableMimeTypes, progressReporter);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage());
                // Nulling the result tells onHandleIntent not to send DOWNLOADED.
                workingFile = null;
            } finally {
                // Released only if held, because acquire may have failed above.
                if (wl != null && wl.isHeld()) {
                    wl.release();
                }
            }
        }

        return workingFile;
    }
 
    /**
     * Called by ProgressReporter on each progress check, with the running byte total and the total
     * size that the check received.
     */
    final void broadcastProgress(String fromUri, long bytesDownloaded, long totalBytes) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, bytesDownloaded);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Bridges FileFetcher callbacks to broadcasts: it adds up the written bytes and, on each
     * isCancelled query, sends PROGRESS unless cancelled, then returns the flag.
     */
    private final class ProgressReporter implements FileFetcher.ProgressCallback {

        private String sourceUri;
        private long bytesDownloaded;
        /**
         * Set from the main thread apart from the service flag, because the fetcher sees only this
         * object.
         */
        volatile boolean cancelled;

        ProgressReporter(String sourceUri) {
            this.sourceUri = sourceUri;
        }

        @Override
        public final void onBytesWritten(long num) {
            // Running sum, e.g. writes of 4096 then 2048 leave 6144. It is sent as
            // EXTRA_PROGRESS_BYTES.
            this.bytesDownloaded += num;
        }

        @Override
        public final boolean isCancelled(long totalBytes) {
            // PROGRESS stops once the flag is set, and returning true tells the caller to stop.
            if (!cancelled) {
                broadcastProgress(sourceUri, this.bytesDownloaded, totalBytes);
            }
            return cancelled;
        }
    }
}
