/*
 * Fills the owner's info fields for one item with only its title and path, clearing the rest, then
 * marks info ready and shows dialog 2 after closing dialog 3 and cancelling the pending request.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605822439_70e997bda1_UpdateRunnable implements Runnable {
    final Audioplayer_1605822439_70e997bda1 owner;
    final AudioItem item;

    Audioplayer_1605822439_70e997bda1_UpdateRunnable(Audioplayer_1605822439_70e997bda1 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        // Reset here, before the fields are filled and before infoReady is set.
        this.owner.resetTrackInfoDialog();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        this.owner.applyTrackInfo();
        this.owner.infoReady = true;
        this.owner.showDialog(2);
    }
}
