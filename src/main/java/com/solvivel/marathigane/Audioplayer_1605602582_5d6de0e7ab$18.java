package com.solvivel.marathigane;

final class Audioplayer_1605602582_5d6de0e7ab$18 implements Runnable {
    final /* synthetic */ AudioItem audioItem;
    final /* synthetic */ Audioplayer_1605602582_5d6de0e7ab player;

    Audioplayer_1605602582_5d6de0e7ab$18(Audioplayer_1605602582_5d6de0e7ab this$0, AudioItem audioItem) {
        this.player = this$0;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only audioItem's title and description. The metadata
        // fields are cleared so values from a previous track do not appear.
        this.player.removeDialog(3);
        Audioplayer_1605602582_5d6de0e7ab.access$5300(this.player);
        Audioplayer_1605602582_5d6de0e7ab.access$5500(this.player);
        this.player.dialogTitle = this.audioItem.title;
        this.player.dialogArtist = "";
        this.player.dialogAlbum = "";
        this.player.dialogGenre = "";
        this.player.dialogNote = "";
        this.player.dialogDescription = this.audioItem.description;
        Audioplayer_1605602582_5d6de0e7ab.access$5100(this.player);
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
