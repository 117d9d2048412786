package com.solvivel.marathigane;

final class Audioplayer_1605563008_80cc6b8e19$18
implements Runnable {
    final Audioplayer_1605563008_80cc6b8e19 owner;
    final AudioItem audioItem;

    Audioplayer_1605563008_80cc6b8e19$18(Audioplayer_1605563008_80cc6b8e19 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Replace the progress dialog with the track details dialog, without extra track info.
        this.owner.removeDialog(3);
        Audioplayer_1605563008_80cc6b8e19.access$5300(this.owner);
        Audioplayer_1605563008_80cc6b8e19.access$5500(this.owner);
        this.owner.trackTitle = this.audioItem.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackGenre = "";
        this.owner.trackNotes = "";
        this.owner.trackLocation = this.audioItem.location;
        Audioplayer_1605563008_80cc6b8e19.access$5100(this.owner);
        // Set after every field is filled and before dialog 2 is shown.
        this.owner.trackDetailsReady = true;
        this.owner.showDialog(2);
    }
}
