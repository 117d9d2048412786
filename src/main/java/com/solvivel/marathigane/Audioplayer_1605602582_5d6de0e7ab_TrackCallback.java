/*
 * Download listener tied to one player and one AudioItem: a loaded track goes back to the player
 * together with that item, and failure messages for codes -3 and -1 are stored in the player's
 * downloadMessage.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605602582_5d6de0e7ab_TrackCallback implements Callbacks.DownloadListener {
    /**
     * Fixed at construction, so every callback from this listener refers to the same item.
     */
    final AudioItem audioItem;
    final Audioplayer_1605602582_5d6de0e7ab player;

    Audioplayer_1605602582_5d6de0e7ab_TrackCallback(Audioplayer_1605602582_5d6de0e7ab owner, AudioItem audioItem) {
        this.player = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack track) {
        // Hands the loaded track to the player together with the item it was requested for.
        this.player.handleLoadedTrack(this.audioItem, track);
    }

    @Override
    public final void onStatus(String status, int errorCode) {
        // Only error codes -3 and -1 record the status text as the player's last error message.
        // Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            // A later -3 or -1 status overwrites an earlier message; nothing here clears it.
            this.player.downloadMessage = status;
        }
    }
}
