/*
 * Downloads files one request at a time on the IntentService worker thread and reports each step
 * through in-app LocalBroadcastManager events (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR,
 * CANCELLED), each carrying a copy of the request's extras. onHandleIntent reads the request
 * extras and calls downloadFile, which resolves the target, holds a WiFi lock and hands the
 * transfer to HttpDownloader with a ProgressTracker. Cancel requests are handled on the main
 * thread in onStartCommand, which matches them against the volatile sourceUri and timestamp of the
 * current request. A match sets the shared cancelled flags that the worker later reads.
 */
package com.solvivel.marathigane;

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

public class FileDownloader extends IntentService {

    // Volatile because the worker thread sets it and the main thread reads it.
    volatile ProgressTracker progressListener;
    /**
     * Set in onCreate; every event this service sends goes through it, so broadcasts stay inside
     * the app.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set by onStartCommand or onDestroy and read after downloadFile returns, to send CANCELLED
     * instead of DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Source and timestamp of the request being handled, written on the worker thread and compared
     * by onStartCommand against incoming cancel requests.
     */
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String from, String to, String accept, Collection<String> unacceptable, boolean overwrite, Intent requestIntent) {
        File result = null;
        if (from != null && to != null) {
            File file = new File(to);
            if (file.isDirectory()) {
                // The target is a directory, so derive the file name from the source URL.
                String name = URLUtil.guessFileName(from, null, null);
                if (name != null) {
                    file = new File(file, name);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // With overwrite off, an existing file is returned without any transfer or DOWNLOADING
            // event, so onHandleIntent reports it as DOWNLOADED at once.
            if (!overwrite && file.exists()) {
                result = file;
            } else {
                // Keep WiFi awake while the download is running.
                WifiManager.WifiLock wl = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wl != null) {
                        // A non-counted lock is fully freed by the single release in finally,
                        // however many times it was acquired.
                        wl.setReferenceCounted(false);
                        // If the lock cannot be acquired the download still goes ahead without it.
                        try { wl.acquire(); } catch (UnsupportedOperationException uoe) { uoe.printStackTrace(); }
                    }

                    String path = file.getAbsolutePath();

                    Intent downloadingEvent = new Intent();
                    downloadingEvent.setAction("com.solvivel.marathigane.FileDownloader.broadcast.DOWNLOADING");
                    downloadingEvent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (requestIntent != null) {
                        // The request extras go in first so FROM_URI and TO_PATH written next
                        // replace any same-named request keys.
                        downloadingEvent.putExtras(requestIntent.getExtras());
                    }

                    downloadingEvent.putExtra("com.solvivel.marathigane.extra.FROM_URI", from);
                    downloadingEvent.putExtra("com.solvivel.marathigane.extra.TO_PATH", path);

                    broadcastManager.sendBroadcast(downloadingEvent);

                    // Download the file.
                    progressListener = new ProgressTracker(from, new Intent(requestIntent));
                    HttpDownloader.download(from, file, accept, unacceptable, progressListener);

                    result = file;
                } catch (IOException e) {
                    // On failure result stays null, so no DOWNLOADED event follows the ERROR one.
                    e.printStackTrace();

                    broadcastError(from, e.getMessage(), requestIntent);
                } finally {
                    // isHeld guards the case where acquire failed above.
                    if (wl != null && wl.isHeld()) {
                        wl.release();
                    }
                }
            }
        }

        return result;
    }

    /**
     * Sends CANCELLED with the request extras plus the source URI.
     */
    private void broadcastCancelled(String sourceUri, Intent requestIntent) {
        Intent cancelledEvent = new Intent();
        cancelledEvent.setAction("com.solvivel.marathigane.FileDownloader.broadcast.CANCELLED");
        cancelledEvent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            cancelledEvent.putExtras(requestIntent.getExtras());
        }

        cancelledEvent.putExtra("com.solvivel.marathigane.extra.FROM_URI", sourceUri);

        broadcastManager.sendBroadcast(cancelledEvent);
    }

    /**
     * Sends ERROR with the request extras, the source URI and the message text.
     */
    private void broadcastError(String sourceUri, String details, Intent requestIntent) {
        Intent errorEvent = new Intent();
        errorEvent.setAction("com.solvivel.marathigane.FileDownloader.broadcast.ERROR");
        errorEvent.addCategory(Intent.CATEGORY_DEFAULT);

        if (requestIntent != null) {
            errorEvent.putExtras(requestIntent.getExtras());
        }

        errorEvent.putExtra("com.solvivel.marathigane.extra.FROM_URI", sourceUri);
        errorEvent.putExtra("com.solvivel.marathigane.extra.ERROR_MESSAGE", details);

        broadcastManager.sendBroadcast(errorEvent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A download still running on the worker sees these flags through ProgressTracker, and
        // onHandleIntent then sends CANCELLED.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A queued cancel request only lets the service stop in turn; it is no download.
        if ("com.solvivel.marathigane.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // Written before the download starts so a cancel arriving meanwhile is compared with this
        // request; a missing timestamp becomes 0, which disables the age check.
        sourceUri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.solvivel.marathigane.extra.TIMESTAMP", 0);
        String targetPath = intent.getStringExtra("com.solvivel.marathigane.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.solvivel.marathigane.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.solvivel.marathigane.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("com.solvivel.marathigane.extra.OVERWRITE", true);

        // A missing source or target ends the request with ERROR and no download.
        if (sourceUri == null || targetPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);

            return;
        }

        File downloadedFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableTypes, overwrite, intent);

        // Checked before the success path, so a cancelled request gets CANCELLED even if a file
        // was returned.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // Null means the error was already broadcast inside downloadFile.
        if (downloadedFile != null) {
            String resultingPath = downloadedFile.getAbsolutePath();

            Intent finishedEvent = new Intent();
            finishedEvent.setAction("com.solvivel.marathigane.FileDownloader.broadcast.DOWNLOADED");
            finishedEvent.addCategory(Intent.CATEGORY_DEFAULT);

            if (intent != null) {
                finishedEvent.putExtras(intent.getExtras());
            }

            finishedEvent.putExtra("com.solvivel.marathigane.extra.FROM_URI", sourceUri);
            finishedEvent.putExtra("com.solvivel.marathigane.extra.TO_PATH", resultingPath);

            broadcastManager.sendBroadcast(finishedEvent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.solvivel.marathigane.FileDownloader.action.CANCEL")) {
                String uri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.solvivel.marathigane.extra.TIMESTAMP", 0);
                boolean okay = true;

                // Ignore cancel requests that are older than the current download.
                if (cancelTimestamp != 0 && timestamp != 0) {
                    if (cancelTimestamp < timestamp) {
                        okay = false;
                    }
                }

                // Since && binds tighter than ||, a cancel with no URI stops the current download
                // regardless of age; one with a URI needs it non-empty, equal to the current
                // source and not stale.
                if (uri == null || uri.length() > 0 && uri.equals(sourceUri) && okay) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    broadcastCancelled(sourceUri, intent);

                    // Stopping the service runs onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }

        // Cancel intents are also queued like any other start request, so the service still stops
        // once the work queued before them is done; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by HttpDownloader on the worker thread; broadcasts PROGRESS with the request extras
     * and answers each call with the cancel state.
     */
    final class ProgressTracker implements HttpDownloader.ProgressListener {
        private String sourceUri;
        private long totalBytes;
        private Intent requestIntent;
        // Volatile because onStartCommand and onDestroy set it on the main thread.
        volatile boolean cancelled;

        ProgressTracker(String source, Intent requestIntent) {
            this.sourceUri = source;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // Returns 5% of totalBytes with a floor of 2048*1024: a 100 MiB total gives 5 MiB,
            // while 10 MiB, or 0 before setTotalBytes, gives 2 MiB.
            return Math.max((int)(totalBytes * 0.05d), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long bytesDownloaded) {
            // Once cancelled no further PROGRESS events are sent, and returning true reports the
            // cancel.
            if (!cancelled) {
                Intent progressEvent = new Intent();
                progressEvent.setAction("com.solvivel.marathigane.FileDownloader.broadcast.PROGRESS");
                progressEvent.addCategory(Intent.CATEGORY_DEFAULT);

                if (requestIntent != null) {
                    progressEvent.putExtras(requestIntent.getExtras());
                }

                progressEvent.putExtra("com.solvivel.marathigane.extra.FROM_URI", sourceUri);
                progressEvent.putExtra("com.solvivel.marathigane.extra.PROGRESS_BYTES", bytesDownloaded);
                progressEvent.putExtra("com.solvivel.marathigane.extra.TOTAL_BYTES", totalBytes);

                FileDownloader.this.broadcastManager.sendBroadcast(progressEvent);
            }

            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }
}
