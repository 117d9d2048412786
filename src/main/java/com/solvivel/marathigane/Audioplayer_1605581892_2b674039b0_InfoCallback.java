/*
 * Turns a track-info result for one item into the screen's track dialog. Title and path come from
 * the item, and artist, album and year come from the result when there is one.
 */
package com.solvivel.marathigane;

/**
 * Info callback for one item. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audioplayer_1605581892_2b674039b0_InfoCallback implements InfoCallback {
    final Audioplayer_1605581892_2b674039b0 owner;
    final AudioItem item;

    Audioplayer_1605581892_2b674039b0_InfoCallback(Audioplayer_1605581892_2b674039b0 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        // The request is cancelled once its answer has arrived, before any field is touched.
        owner.cancelTrackInfoRequest();
        owner.infoTitle = item.title;
        // A null result blanks artist, album and year, so they never keep the previous track's
        // values.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment is blanked on both branches; nothing from trackinfo feeds it.
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        // Set only after every track field is filled, and before dialog 2 is shown.
        owner.infoReady = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
