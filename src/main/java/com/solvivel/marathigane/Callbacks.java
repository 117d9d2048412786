/*
 * Groups the fetcher's listener types; DownloadListener reports either a local file for the track
 * or a failure message with its code.
 */
package com.solvivel.marathigane;

/**
 * Listeners of the track fetcher.
 */
interface Callbacks {

    interface DownloadListener {
        /** The track is in a local file. */
        void onTrackLoaded(LoadedTrack track);

        /** A failed fetch: -1 the download failed, -3 the track has no URL to fetch. */
        void onStatus(String message, int code);
    }
}
