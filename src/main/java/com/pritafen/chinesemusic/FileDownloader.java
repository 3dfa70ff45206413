/*
 * Runs queued download requests one at a time on the IntentService worker thread, saves each URL
 * to a file, and reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR as local broadcasts
 * that copy the request's extras. onStartCommand sees every intent on the main thread first. It
 * records CANCEL requests by URL and, when one matches the running download, flags it at once
 * through the cancelled field and the current ProgressTracker. onHandleIntent then takes each
 * download in turn, consumes any recorded cancel for its URL, and calls downloadFile, which hands
 * the transfer to DownloadHelper. Fields shared between the two threads are volatile.
 */
package com.pritafen.chinesemusic;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileDownloader extends IntentService {

    /**
     * Set by a matching cancel or by onDestroy, and read on the worker thread after downloadFile
     * returns to choose between CANCELLED and DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Identify the request that onHandleIntent is handling, so that onStartCommand can compare
     * incoming cancels against it.
     */
    private volatile long timestamp;
    private volatile String fromUri;
    /** Cancel timestamps by URL, kept so a queued download is skipped when its turn comes */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();
    /**
     * Replaced on each download and null before the first one, which is why the code that flags it
     * checks for null.
     */
    volatile ProgressTracker progressListener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when either argument is null or an IOException is reported
     * as ERROR. A directory in toPath gets a file name guessed from the URL.
     */
    private File downloadFile(String fromUrl, String toPath, String acceptHeader, Collection<String> mimeTypes,
                             boolean overwrite, Intent original) {
        WifiManager.WifiLock wifiLock;

        if ((fromUrl != null) && (toPath != null)) {
            File file = new File(toPath);

            // if the toPath is actually a directory then guess the filename from the url
            // if none can be determined throw an exception, ie: "filename missing"
            if (file.isDirectory()) {
                String guessedFilename = URLUtil.guessFileName(fromUrl, null, null);
                // A failed guess throws IllegalArgumentException, which neither this method nor
                // onHandleIntent catches.
                if (guessedFilename == null)
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                file = new File(file, guessedFilename);
            }

            // if we don't want to overwrite any existing file and we found one return that file
            if (!overwrite && file.exists())
                return file;

            WifiManager wifiManager = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The lock is created for every download that gets past the overwrite check and is
            // released in the finally block below.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            try {
                // keep the Wi-Fi radio awake while we are downloading a file
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // On UnsupportedOperationException the error is only logged and the
                        // download goes ahead without the lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String targetPath = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.pritafen.chinesemusic.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The request's extras are copied first, so the FROM_URI and TO_PATH put after
                // them replace any same keys; TO_PATH becomes the resolved absolute path.
                if (original != null)
                    intent.putExtras(original.getExtras());
                intent.putExtra("com.pritafen.chinesemusic.extra.FROM_URI", fromUrl);
                intent.putExtra("com.pritafen.chinesemusic.extra.TO_PATH", targetPath);
                this.broadcastManager.sendBroadcast(intent);

                // A fresh tracker is made for each download and kept in the field so that cancels
                // and onDestroy can flag it; its copy of the request supplies the extras for
                // PROGRESS broadcasts.
                this.progressListener = new ProgressTracker(fromUrl, new Intent(original));
                // The file is returned once download returns normally; onHandleIntent still checks
                // cancelled afterwards.
                DownloadHelper.download(fromUrl, file, acceptHeader, mimeTypes, this.progressListener);
                return file;
            } catch (IOException e) {
                e.printStackTrace();
                // The error message may be null; returning null afterwards means no DOWNLOADED
                // broadcast follows.
                this.broadcastError(fromUrl, e.getMessage(), original);
            } finally {
                // Runs on the return and on any exception from the try block.
                if ((wifiLock != null) && wifiLock.isHeld())
                    wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastCancelled(String fromUrl, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.chinesemusic.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("com.pritafen.chinesemusic.extra.FROM_URI", fromUrl);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the other broadcasts, but it adds ERROR_MESSAGE.
     */
    private void broadcastError(String fromUrl, String errorMessage, Intent original) {
        Intent intent = new Intent();
        intent.setAction("com.pritafen.chinesemusic.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (original != null)
            intent.putExtras(original.getExtras());
        intent.putExtra("com.pritafen.chinesemusic.extra.FROM_URI", fromUrl);
        intent.putExtra("com.pritafen.chinesemusic.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent is handled, because every broadcast path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stops PROGRESS broadcasts from a running tracker, and the worker then reports CANCELLED.
        this.cancelled = true;
        if (this.progressListener != null)
            this.progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent original) {
        // onStartCommand has already recorded the cancel.
        if ("com.pritafen.chinesemusic.FileDownloader.action.CANCEL".equals(original.getAction()))
            return;
        // The URI and timestamp are kept in fields so onStartCommand can match a cancel request
        // against the download in progress.
        // cancelled is cleared first, so a cancel that matches fromUri from now on is kept.
        this.cancelled = false;
        this.fromUri = original.getStringExtra("com.pritafen.chinesemusic.extra.FROM_URI");
        this.timestamp
                = original.getLongExtra("com.pritafen.chinesemusic.extra.TIMESTAMP", 0);
        String toPath = original.getStringExtra("com.pritafen.chinesemusic.extra.TO_PATH");
        String acceptHeader = original.getStringExtra("com.pritafen.chinesemusic.extra.ACCEPT_HEADER");
        ArrayList<String> mimeTypes = original.getStringArrayListExtra("com.pritafen.chinesemusic.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        boolean overwrite = original.getBooleanExtra("com.pritafen.chinesemusic.extra.OVERWRITE", true);
        // remove consumes the cancel, so it applies to one request at most. Example: a cancel
        // stored at 1000 stops a download stamped 1000; a download stamped 1500 runs, and the
        // entry is gone either way.
        Long cancel = (this.fromUri != null) ? this.cancels.remove(this.fromUri) : null;
        if ((cancel != null) && matchByTimestamp(cancel, this.timestamp))
            this.cancelled = true;

        // validate input parameters
        if ((this.fromUri != null) && (toPath != null)) {
            // A cancelled request skips the transfer entirely, leaving file null.
            File file = this.cancelled ? null : this.downloadFile(this.fromUri, toPath, acceptHeader, mimeTypes, overwrite, original);
            // Checked after the transfer, so a cancel that arrives mid-download yields CANCELLED
            // even though a file was returned.
            if (this.cancelled)
                this.broadcastCancelled(this.fromUri, original);
            else if (file != null) {
                String targetFilename = file.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.pritafen.chinesemusic.FileDownloader.broadcast.DOWNLOADED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (original != null)
                    intent.putExtras(original.getExtras());
                intent.putExtra("com.pritafen.chinesemusic.extra.FROM_URI", this.fromUri);
                intent.putExtra("com.pritafen.chinesemusic.extra.TO_PATH", targetFilename);
                this.broadcastManager.sendBroadcast(intent);
            }
        } else
            this.broadcastError(this.fromUri, this.getString(R.string.error_invalid_parameters), original);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals("com.pritafen.chinesemusic.FileDownloader.action.CANCEL")) {
                String fromUrl = intent.getStringExtra("com.pritafen.chinesemusic.extra.FROM_URI");
                // 0 is the default and matches any download.
                long timestamp = intent.getLongExtra("com.pritafen.chinesemusic.extra.TIMESTAMP", 0);

                // A null URL cancels whatever is running. An empty URL never matches. Any other
                // URL must equal the current one, or a queued one's when its turn comes. The
                // download then broadcasts CANCELLED once, and those behind it still run.
                if ((fromUrl != null) && (fromUrl.length() > 0))
                    this.cancels.put(fromUrl, timestamp);
                // The cancel's time comes first. Example: with the download at 1000, a cancel at
                // 999 does not flag it, but it stays stored for a later request to the same URL.
                if ((fromUrl == null) || ((fromUrl.length() > 0) && fromUrl.equals(this.fromUri) && matchByTimestamp(timestamp, this.timestamp))) {
                    this.cancelled = true;
                    if (this.progressListener != null)
                        this.progressListener.cancelled = true;
                }
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A missing (zero) timestamp on either side always matches. Otherwise the cancel must not be
     * older: with the download at 1000, 999 is ignored and 1000 matches.
     */
    private static boolean matchByTimestamp(long cancel, long download) {
        return (cancel == 0) || (download == 0) || (cancel >= download);
    }

    /**
     * Listener for a single download; it reports progress and passes the cancel flag back through
     * onProgress.
     */
    final class ProgressTracker implements DownloadHelper.ProgressListener {

        /**
         * Written from the main thread by onStartCommand and onDestroy.
         */
        volatile boolean cancelled;
        /**
         * Stays 0 until setTotalBytes is called, and 0 is also what PROGRESS reports then.
         */
        private long totalBytes;
        private String url;
        private Intent originalIntent;

        ProgressTracker(String url, Intent original) {
            this.url = url;
            this.originalIntent = original;
        }

        /**
         * Example: a 100 MB total gives 5 MB (5242880); a 10 MB total gives 0.5 MB, so the 2 MB
         * floor (2097152) applies, as it does for a total of 0.
         */
        @Override
        public final int getProgressStep() {
            // minimum size between broadcasts, 5% of the total or 2MB, whichever is larger
            return (int) Math.max(this.totalBytes * 0.05, 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS is sent; the returned flag tells the caller
            // whether to stop.
            if (!this.cancelled) {
                Intent intent = new Intent();
                intent.setAction("com.pritafen.chinesemusic.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.originalIntent != null)
                    intent.putExtras(this.originalIntent.getExtras());
                intent.putExtra("com.pritafen.chinesemusic.extra.FROM_URI", this.url);
                intent.putExtra("com.pritafen.chinesemusic.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("com.pritafen.chinesemusic.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(intent);
            }
            return this.cancelled;
        }

        @Override
        public final void setTotalBytes(long total) {
            this.totalBytes = total;
        }

    }

}
