package com.solvivel.marathigane;

/**
 * Info callback for one item. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audioplayer_1605581892_2b674039b0$17 implements InfoCallback {
    final Audioplayer_1605581892_2b674039b0 this$0;
    final AudioItem val$item;

    Audioplayer_1605581892_2b674039b0$17(Audioplayer_1605581892_2b674039b0 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Audioplayer_1605581892_2b674039b0.access$5300(this$0);
        this$0.trackTitle = val$item.title;
        // A null result blanks artist, album and genre, so they never keep the previous track's
        // values.
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackGenre = trackinfo.genre;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackGenre = "";
        }
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        Audioplayer_1605581892_2b674039b0.access$5100(this$0);
        // Set only after every track field is filled, and before dialog 2 is shown.
        this$0.trackInfoReady = true;
        Audioplayer_1605581892_2b674039b0.access$5500(this$0);
        this$0.showDialog(2);
    }
}
