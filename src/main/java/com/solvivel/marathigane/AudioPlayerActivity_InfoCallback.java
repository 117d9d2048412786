package com.solvivel.marathigane;

/**
 * Receives a read tag on the main thread. It closes progress dialog 3, ends the screen's request,
 * fills the info fields from the item and tag, composes the text, and then rebuilds and shows
 * dialog 2. The item's title and URL always take the place of the tag's.
 */
final class AudioPlayerActivity_InfoCallback implements InfoCallback {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity_InfoCallback(AudioPlayerActivity audioplayer, AudioItem it)
    {
        this.owner = audioplayer;
        item = it;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.infoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year left empty.
        if(ti != null)
        {
            owner.infoArtist = ti.artist;
            owner.infoAlbum = ti.album;
            owner.infoYear = ti.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment field is always cleared, whatever the track info holds.
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        owner.infoReady = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
