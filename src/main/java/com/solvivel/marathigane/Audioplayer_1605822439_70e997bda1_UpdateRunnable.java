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
        this.owner.stopProgress();
        this.owner.updateViews();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoPath = this.item.path;
        this.owner.updateInfo();
        this.owner.infoRequested = true;
        this.owner.showDialog(2);
    }
}
