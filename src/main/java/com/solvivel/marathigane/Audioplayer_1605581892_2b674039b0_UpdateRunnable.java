/*
 * Replaces dialog 3 with dialog 2 for one item when no track info is looked up, cancelling any
 * pending request and filling only title and path.
 */
package com.solvivel.marathigane;

/**
 * Fills the track fields from the item alone, leaving artist, album, year and comment empty.
 */
final class Audioplayer_1605581892_2b674039b0_UpdateRunnable implements Runnable {
    final Audioplayer_1605581892_2b674039b0 owner;
    final AudioItem item;

    Audioplayer_1605581892_2b674039b0_UpdateRunnable(Audioplayer_1605581892_2b674039b0 activity, AudioItem audioitem) {
        owner = activity;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        // Unlike the info callback, resetTrackInfoDialog runs here before the fields are set.
        owner.resetTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        // infoReady is set only once applyTrackInfo has run with the item's fields, and before the
        // dialog is shown.
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
