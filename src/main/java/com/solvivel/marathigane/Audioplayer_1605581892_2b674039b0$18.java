package com.solvivel.marathigane;

/**
 * Fills the track fields from the item alone, leaving artist, album, genre and comment empty.
 */
final class Audioplayer_1605581892_2b674039b0$18 implements Runnable {
    final Audioplayer_1605581892_2b674039b0 this$0;
    final AudioItem val$item;

    Audioplayer_1605581892_2b674039b0$18(Audioplayer_1605581892_2b674039b0 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audioplayer_1605581892_2b674039b0.access$5300(this$0);
        // Unlike the info callback, access$5500 runs here before the fields are set.
        Audioplayer_1605581892_2b674039b0.access$5500(this$0);
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackGenre = "";
        this$0.trackComment = "";
        this$0.trackLocation = val$item.location;
        Audioplayer_1605581892_2b674039b0.access$5100(this$0);
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }
}
