package com.solvivel.marathigane;

final class Audioplayer_1605563008_80cc6b8e19$17
implements InfoCallback {
    final Audioplayer_1605563008_80cc6b8e19 owner;
    final AudioItem audioItem;

    Audioplayer_1605563008_80cc6b8e19$17(Audioplayer_1605563008_80cc6b8e19 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replace the progress dialog with the track details dialog.
        this.owner.removeDialog(3);
        Audioplayer_1605563008_80cc6b8e19.access$5300(this.owner);
        this.owner.trackTitle = this.audioItem.title;
        // With no track info the fields become empty strings rather than null. Notes are always
        // cleared.
        if (trackInfo != null) {
            this.owner.trackArtist = trackInfo.artist;
            this.owner.trackAlbum = trackInfo.album;
            this.owner.trackGenre = trackInfo.genre;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackGenre = "";
        }
        this.owner.trackNotes = "";
        this.owner.trackLocation = this.audioItem.location;
        Audioplayer_1605563008_80cc6b8e19.access$5100(this.owner);
        // The fields are filled before the flag is set and dialog 2 is shown, so the dialog reads
        // complete data.
        this.owner.trackDetailsReady = true;
        Audioplayer_1605563008_80cc6b8e19.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
