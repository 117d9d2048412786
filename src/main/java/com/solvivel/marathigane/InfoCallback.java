/*
 * Each player implements it to fill its info dialog from the result.
 */
package com.solvivel.marathigane;

/**
 * Receives a track's info on the main thread; null when the file has no ID3v1 tag.
 */
interface InfoCallback {
    void onTrackInfo(TrackInfo info);
}
