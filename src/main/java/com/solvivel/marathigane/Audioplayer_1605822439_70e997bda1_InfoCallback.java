package com.solvivel.marathigane;

final class Audioplayer_1605822439_70e997bda1_InfoCallback implements InfoCallback {
    final Audioplayer_1605822439_70e997bda1 owner;
    final AudioItem item;

    Audioplayer_1605822439_70e997bda1_InfoCallback(Audioplayer_1605822439_70e997bda1 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * A null result still shows dialog 2, with artist, album and genre blank. infoRequested is set
     * before updateViews so the refresh sees it.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.stopProgress();
        this.owner.infoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        this.owner.updateInfo();
        this.owner.infoRequested = true;
        this.owner.updateViews();
        this.owner.showDialog(2);
    }
}
