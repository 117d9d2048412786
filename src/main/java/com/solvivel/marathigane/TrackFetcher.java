/*
 * fetch checks the cache first and rejects anything that is not an http or https URL. Otherwise it
 * downloads on a new thread that posts its result back through a main-looper Handler. The
 * cancelled flag is shared by the worker, the posted tasks and the progress callback, and it is
 * checked when a result is delivered, so a cancel after the download finishes deletes the file
 * instead. The cache hit and the bad-URL failure are reported before fetch returns, on the calling
 * thread.
 */
package com.solvivel.marathigane;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Brings a track to a local file for its info: the audio cache's copy when it holds one, else a
 * download into the app's cache dir. The listener and the failure task run on the main thread,
 * and not at all once the fetch is cancelled.
 */
final class TrackFetcher implements HttpDownloader.ProgressListener {
    private final Context context;
    private final AudioCacheService cache;
    private final Callbacks.DownloadListener listener;
    private final Runnable failure;
    private final Handler handler = new Handler(Looper.getMainLooper());
    volatile boolean cancelled;

    TrackFetcher(Context context, AudioCacheService cache, Callbacks.DownloadListener listener, Runnable failure) {
        this.context = context;
        this.cache = cache;
        this.listener = listener;
        this.failure = failure;
    }

    void fetch(final String url) {
        if (cache != null && cache.isCached(url)) {
            // A cache hit ignores cancelled and hands over the cache's own file, marked true;
            // downloads are marked false.
            listener.onTrackLoaded(new LoadedTrack(new File(cache.getItemPath(url)), true));
        } else if (!URLUtil.isNetworkUrl(url)) {
            fail(context.getString(R.string.trackinfo_no_url, url), -3);
        } else {
            new Thread(() -> {
                File file = null;
                try {
                    file = File.createTempFile("trackinfo", null, context.getCacheDir());
                    // Here this is the TrackFetcher, since a lambda has no this of its own, so
                    // onProgress sees the cancel.
                    HttpDownloader.download(url, file, "audio/*", Collections.singletonList("text/html"), this);
                    LoadedTrack track = new LoadedTrack(file, false);
                    handler.post(() -> {
                        if (cancelled) {
                            // Once cancelled, nobody else receives the temp file, so it is deleted
                            // here rather than left in the cache dir.
                            track.file.delete();
                        } else {
                            listener.onTrackLoaded(track);
                        }
                    });
                } catch (IOException e) {
                    // Null when createTempFile itself threw, so there is nothing to delete.
                    if (file != null) {
                        file.delete();
                    }
                    handler.post(() -> fail(e.getMessage(), -1));
                }
            }).start();
        }
    }

    private void fail(String message, int code) {
        if (!cancelled) {
            listener.onStatus(message, code);
            failure.run();
        }
    }

    @Override
    public int getUpdateThreshold() {
        return 64 * 1024;
    }

    /** Stops the download once the fetch is cancelled. */
    @Override
    public boolean onProgress(long bytesDownloaded) {
        return cancelled;
    }

    @Override
    public void setTotalBytes(long totalBytes) {
    }
}
