/*
 * Forwards one item's download events to its screen. A loaded track goes to handleLoadedTrack
 * paired with the item given at construction, and a status with code -3 or -1 stores its message
 * in downloadMessage.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605563008_80cc6b8e19_TrackCallback
implements Callbacks.DownloadListener {
    final Audioplayer_1605563008_80cc6b8e19 owner;
    final AudioItem audioItem;

    Audioplayer_1605563008_80cc6b8e19_TrackCallback(Audioplayer_1605563008_80cc6b8e19 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        // Both the requested item and the loaded track are passed to the owner.
        this.owner.handleLoadedTrack(this.audioItem, loadedTrack);
    }

    @Override
    public final void onStatus(String message, int exceptionType) {
        // Only these error types keep their message.
        switch (exceptionType) {
            case -3:
            case -1:
                // A later -3 or -1 overwrites any earlier message.
                this.owner.downloadMessage = message;
                break;
        }
    }
}
