package com.solvivel.marathigane;

/**
 * Info callback for one item. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audioplayer_1605581892_2b674039b0_InfoCallback implements InfoCallback {
    final Audioplayer_1605581892_2b674039b0 this$0;
    final AudioItem val$item;

    Audioplayer_1605581892_2b674039b0_InfoCallback(Audioplayer_1605581892_2b674039b0 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        this$0.cancelTrackInfoRequest();
        this$0.infoTitle = val$item.title;
        // A null result blanks artist, album and year, so they never keep the previous track's
        // values.
        if (trackinfo != null) {
            this$0.infoArtist = trackinfo.artist;
            this$0.infoAlbum = trackinfo.album;
            this$0.infoYear = trackinfo.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        this$0.applyTrackInfo();
        // Set only after every track field is filled, and before dialog 2 is shown.
        this$0.infoReady = true;
        this$0.resetTrackInfoDialog();
        this$0.showDialog(2);
    }
}
