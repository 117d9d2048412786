/*
 * Receives the track-info result for one item and turns it into dialog 2 on the owning screen.
 * Dialog 3 is removed and the pending request cancelled, the owner's info fields are filled from
 * the item and the result, then applyTrackInfo runs and the dialog is shown.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605563008_80cc6b8e19_InfoCallback
implements InfoCallback {
    final Audioplayer_1605563008_80cc6b8e19 owner;
    final AudioItem audioItem;

    Audioplayer_1605563008_80cc6b8e19_InfoCallback(Audioplayer_1605563008_80cc6b8e19 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replace the progress dialog with the track details dialog.
        this.owner.removeDialog(3);
        this.owner.cancelTrackInfoRequest();
        this.owner.infoTitle = this.audioItem.title;
        // With no track info the fields become empty strings rather than null. The comment is always
        // cleared.
        if (trackInfo != null) {
            // Fields are copied as given, so a null artist, album or year inside a non-null result
            // reaches applyTrackInfo unchanged.
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        } else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoComment = "";
        this.owner.infoPath = this.audioItem.path;
        this.owner.applyTrackInfo();
        // The fields are filled before the flag is set and dialog 2 is shown, so the dialog reads
        // complete data.
        this.owner.infoReady = true;
        this.owner.resetTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
