package com.solvivel.marathigane;

/**
 * Listener for the download of the given AudioItem.
 */
final class Audioplayer_1605601855_81bd7ef373$16 implements TrackDownloader.DownloadListener {
    final Audioplayer_1605601855_81bd7ef373 outer;
final AudioItem item;
Audioplayer_1605601855_81bd7ef373$16
(final Audioplayer_1605601855_81bd7ef373 owner, AudioItem audioItem) {
        this.outer = owner;
item = audioItem;
    }

    @Override
    public final void onDownloaded(LoadedTrack track) {
        Audioplayer_1605601855_81bd7ef373.access$3300(outer, item, track);
    }

    /**
     * Keeps the message for the error codes -3 and -1.
     *
     * @param message The error message
     * @param code    The error code
     */
    @Override
    public final void onError(String message, int code) {
        // Any other code leaves downloadError unchanged, so an earlier message is kept.
        if (code == -3 || code == -1) {
            outer.downloadError = message;
        }
    }
}
