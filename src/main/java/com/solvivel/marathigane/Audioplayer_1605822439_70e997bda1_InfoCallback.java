/*
 * Receives the track-info result for one audio item and fills the owner's info fields, taking
 * title and path from the item and artist, album and year from the result. It closes dialog 3 and
 * cancels the pending request before showing dialog 2.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605822439_70e997bda1_InfoCallback implements InfoCallback {
    final Audioplayer_1605822439_70e997bda1 owner;
    final AudioItem item;

    Audioplayer_1605822439_70e997bda1_InfoCallback(Audioplayer_1605822439_70e997bda1 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null result still shows dialog 2, with artist, album and year blank. infoReady is set
     * before resetTrackInfoDialog so the rebuilt dialog sees it.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        // The comment field is cleared whatever the result.
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        this.owner.applyTrackInfo();
        this.owner.infoReady = true;
        this.owner.resetTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
