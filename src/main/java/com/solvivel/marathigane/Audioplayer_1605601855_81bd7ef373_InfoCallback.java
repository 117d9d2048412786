/*
 * Handles the track-info answer for one item on its screen. Dialog 3 is closed and the request
 * cancelled, then the owner's info fields are filled and applyTrackInfo runs. infoReady is set,
 * and dialog 2 is reset and shown.
 */
package com.solvivel.marathigane;

/**
 * Fills in the track dialog from the received track info and shows it.
 */
final class Audioplayer_1605601855_81bd7ef373_InfoCallback
        implements InfoCallback {
    final Audioplayer_1605601855_81bd7ef373 outer;
    final AudioItem item;

    Audioplayer_1605601855_81bd7ef373_InfoCallback(Audioplayer_1605601855_81bd7ef373 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        // The title and path always come from the item, whether or not info arrived.
        outer.infoTitle = item.title;
        if (info != null) {
            // Store the track info.
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoYear = info.year;
        } else {
            // No track info: leave those fields empty.
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        // The comment is cleared even when info is present, because TrackInfo supplies none here.
        outer.infoComment = "";
        // Show the track dialog.
        outer.infoPath = item.path;
        outer.applyTrackInfo();
        outer.infoReady = true;
        // The reset follows infoReady here, the reverse of the update runnable, which resets
        // before filling the fields.
        outer.resetTrackInfoDialog();
        outer.showDialog(2);
    }
}
