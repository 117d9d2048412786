/*
 * Used when no track info is fetched for an item. It closes dialog 3, cancels any pending lookup,
 * resets dialog 2, fills it from the item's title and path alone and shows it.
 */
package com.solvivel.marathigane;

/**
 * Shows the track dialog without any track info.
 */
final class Audioplayer_1605601855_81bd7ef373_UpdateRunnable
        implements Runnable {
    final Audioplayer_1605601855_81bd7ef373 outer;
    final AudioItem item;

    Audioplayer_1605601855_81bd7ef373_UpdateRunnable(Audioplayer_1605601855_81bd7ef373 owner, AudioItem audioItem) {
        this.outer = owner;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoRequest();
        outer.resetTrackInfoDialog();

        // These fields match the null-info branch of the InfoCallback, so a missing lookup and an empty result
        // show the same dialog.
        outer.infoTitle = item.title;
        // No track info: leave those fields empty.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        // Show the track dialog.
        outer.infoPath = item.path;
        outer.applyTrackInfo();
        // infoReady turns true only after applyTrackInfo, so it always marks a fully filled set of
        // fields.
        outer.infoReady = true;
        outer.showDialog(2);
    }
}
