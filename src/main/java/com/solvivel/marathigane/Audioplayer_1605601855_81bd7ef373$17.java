package com.solvivel.marathigane;

/**
 * Fills in the track dialog from the received track info and shows it.
 */
final class Audioplayer_1605601855_81bd7ef373$17
        implements InfoCallback {
    final Audioplayer_1605601855_81bd7ef373 outer;
    final AudioItem item;

    Audioplayer_1605601855_81bd7ef373$17(Audioplayer_1605601855_81bd7ef373 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        Audioplayer_1605601855_81bd7ef373.access$5300(outer);
        // The title and description always come from the item, whether or not info arrived.
        outer.trackTitle = item.title;
        if (info != null) {
            // Store the track info.
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else {
            // No track info: leave those fields empty.
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The comment is cleared even when info is present, because TrackInfo supplies none here.
        outer.trackComment = "";
        // Show the track dialog.
        outer.trackDescription = item.description;
        Audioplayer_1605601855_81bd7ef373.access$5100(outer);
        outer.trackDialogShown = true;
        Audioplayer_1605601855_81bd7ef373.access$5500(outer);
        outer.showDialog(2);
    }
}
