/*
 * Shows dialog 2 for one item when no track info is fetched. It cancels any pending request,
 * resets the dialog, fills title and path from the item with the other fields empty, applies them
 * and shows the dialog.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605563008_80cc6b8e19_UpdateRunnable
implements Runnable {
    final Audioplayer_1605563008_80cc6b8e19 owner;
    final AudioItem audioItem;

    Audioplayer_1605563008_80cc6b8e19_UpdateRunnable(Audioplayer_1605563008_80cc6b8e19 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Replace the progress dialog with the track details dialog, without extra track info.
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        // The reset comes before the fields are filled, whereas the info callback resets after
        // applyTrackInfo.
        this.owner.resetTrackInfoDialog();
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.audioItem.path;
        this.owner.applyTrackInfo();
        // Set after every field is filled and before dialog 2 is shown.
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
