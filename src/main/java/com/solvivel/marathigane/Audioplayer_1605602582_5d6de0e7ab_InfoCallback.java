/*
 * Finishes a track-info request for one item on its screen. Dialog 3 is removed and the request
 * cancelled, and the screen's info fields are filled from the item and from trackInfo if present.
 * Dialog 2 is shown once the fields are applied and marked ready.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605602582_5d6de0e7ab_InfoCallback implements InfoCallback {
    final AudioItem audioItem;
    final Audioplayer_1605602582_5d6de0e7ab player;

    Audioplayer_1605602582_5d6de0e7ab_InfoCallback(Audioplayer_1605602582_5d6de0e7ab owner, AudioItem audioItem) {
        this.player = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 and then shows dialog 2.
        this.player.removeDialog(3);
        this.player.cancelTrackInfoRequest();
        this.player.infoTitle = this.audioItem.title;
        // A null trackInfo blanks artist, album and year so values from an earlier track are not
        // shown. Title and path always come from audioItem.
        if (trackInfo == null) {
            this.player.infoArtist = "";
            this.player.infoAlbum = "";
            this.player.infoYear = "";
        } else {
            this.player.infoArtist = trackInfo.artist;
            this.player.infoAlbum = trackInfo.album;
            this.player.infoYear = trackInfo.year;
        }
        // The comment is cleared on both branches; trackInfo never supplies it here.
        this.player.infoComment = "";
        this.player.infoPath = this.audioItem.path;
        this.player.applyTrackInfo();
        this.player.infoReady = true;
        // The dialog is reset only after infoReady is set, just before it is shown.
        this.player.resetTrackInfoDialog();
        this.player.showDialog(2);
    }
}
