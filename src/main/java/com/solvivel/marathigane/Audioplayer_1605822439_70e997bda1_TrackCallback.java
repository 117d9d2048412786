package com.solvivel.marathigane;

final class Audioplayer_1605822439_70e997bda1_TrackCallback implements Callbacks.DownloadListener {
    final Audioplayer_1605822439_70e997bda1 owner;
    final AudioItem item;

    Audioplayer_1605822439_70e997bda1_TrackCallback(Audioplayer_1605822439_70e997bda1 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        this.owner.handleLoadedTrack(this.item, loadedTrack);
    }

    @Override
    public final void onStatus(String message, int errorCode) {
        // Only error codes -1 and -3 store the message on the owner. Every other code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.downloadMessage = message;
        }
    }
}
