package com.solvivel.marathigane;

/**
 * Fills the track fields from the item alone, leaving artist, album, year and comment empty.
 */
final class Audioplayer_1605581892_2b674039b0_UpdateRunnable implements Runnable {
    final Audioplayer_1605581892_2b674039b0 this$0;
    final AudioItem val$item;

    Audioplayer_1605581892_2b674039b0_UpdateRunnable(Audioplayer_1605581892_2b674039b0 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoRequest();
        // Unlike the info callback, resetTrackInfoDialog runs here before the fields are set.
        this$0.resetTrackInfoDialog();
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        this$0.applyTrackInfo();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
