/*
 * Listens to one item's download on behalf of its screen. A loaded track is reported through
 * handleLoadedTrack, and some status messages are kept in downloadMessage.
 */
package com.solvivel.marathigane;

/**
 * Bound at construction to one activity and one item, and forwards loader events to that activity.
 */
final class Audioplayer_1605581892_2b674039b0_TrackCallback implements Callbacks.DownloadListener {
    final Audioplayer_1605581892_2b674039b0 owner;
    final AudioItem item;

    Audioplayer_1605581892_2b674039b0_TrackCallback(Audioplayer_1605581892_2b674039b0 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        // The item passed is the one captured at construction, whatever track the loader returns.
        owner.handleLoadedTrack(item, loadedTrack);
    }

    @Override
    public final void onStatus(String message, int code) {
        // Only codes -3 and -1 update downloadMessage; all other codes are ignored.
        if (code == -3 || code == -1) {
            owner.downloadMessage = message;
        }
    }
}
