/*
 * Ties a download to the item it was started for and to the screen that waits for it. Loaded
 * tracks and selected status messages are forwarded to that screen.
 */
package com.solvivel.marathigane;

/**
 * Listener for the download of the given AudioItem.
 */
final class Audioplayer_1605601855_81bd7ef373_TrackCallback implements Callbacks.DownloadListener {
    final Audioplayer_1605601855_81bd7ef373 outer;
final AudioItem item;
Audioplayer_1605601855_81bd7ef373_TrackCallback
(final Audioplayer_1605601855_81bd7ef373 owner, AudioItem audioItem) {
        this.outer = owner;
item = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        // handleLoadedTrack receives the item from construction together with the track.
        outer.handleLoadedTrack(item, track);
    }

    /**
     * Keeps the message for the error codes -3 and -1.
     *
     * @param message The error message
     * @param code    The error code
     */
    @Override
    public final void onStatus(String message, int code) {
        // Any other code leaves downloadMessage unchanged, so an earlier message is kept.
        if (code == -3 || code == -1) {
            outer.downloadMessage = message;
        }
    }
}
