/*
 * Fallback runnable for one AudioItem: it replaces dialog 3 with dialog 2 and fills the player's
 * info fields from the item alone instead of from fetched track info.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605602582_5d6de0e7ab_UpdateRunnable implements Runnable {
    final AudioItem audioItem;
    final Audioplayer_1605602582_5d6de0e7ab player;

    Audioplayer_1605602582_5d6de0e7ab_UpdateRunnable(Audioplayer_1605602582_5d6de0e7ab owner, AudioItem audioItem) {
        this.player = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only audioItem's title and path. The metadata
        // fields are cleared so values from a previous track do not appear.
        this.player.removeDialog(3);
        // The pending info request is cancelled before any info field is written.
        this.player.cancelTrackInfoRequest();
        // Unlike the info callbacks, this resets the info dialog before the fields are filled, not
        // after infoReady is set.
        this.player.resetTrackInfoDialog();
        this.player.infoTitle = this.audioItem.title;
        this.player.infoArtist = "";
        this.player.infoAlbum = "";
        this.player.infoYear = "";
        this.player.infoComment = "";
        this.player.infoPath = this.audioItem.path;
        this.player.applyTrackInfo();
        // As in the info callbacks, infoReady is set only after applyTrackInfo and just before
        // showDialog(2).
        this.player.infoReady = true;
        this.player.showDialog(2);
    }
}
