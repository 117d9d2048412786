package com.solvivel.marathigane;

final class Audioplayer_1605602582_5d6de0e7ab$17 implements DialogCallback {
    final /* synthetic */ AudioItem audioItem;
    final /* synthetic */ Audioplayer_1605602582_5d6de0e7ab player;

    Audioplayer_1605602582_5d6de0e7ab$17(Audioplayer_1605602582_5d6de0e7ab this$0, AudioItem audioItem) {
        this.player = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dismisses dialog 3 and then shows dialog 2.
        this.player.removeDialog(3);
        Audioplayer_1605602582_5d6de0e7ab.access$5300(this.player);
        this.player.dialogTitle = this.audioItem.title;
        // A null trackInfo blanks artist, album and genre so values from an earlier track are not
        // shown. Title and description always come from audioItem.
        if (trackInfo == null) {
            this.player.dialogArtist = "";
            this.player.dialogAlbum = "";
            this.player.dialogGenre = "";
        } else {
            this.player.dialogArtist = trackInfo.artist;
            this.player.dialogAlbum = trackInfo.album;
            this.player.dialogGenre = trackInfo.genre;
        }
        this.player.dialogNote = "";
        this.player.dialogDescription = this.audioItem.description;
        Audioplayer_1605602582_5d6de0e7ab.access$5100(this.player);
        this.player.showingTrackInfo = true;
        Audioplayer_1605602582_5d6de0e7ab.access$5500(this.player);
        this.player.showDialog(2);
    }
}
