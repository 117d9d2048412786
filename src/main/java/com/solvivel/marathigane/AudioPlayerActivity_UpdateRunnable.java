/*
 * Switches the AudioPlayerActivity from dialog 3 to dialog 2 for one item, filling the info fields
 * from the item alone and marking them ready before the dialog is shown.
 */
package com.solvivel.marathigane;

/**
 * Shows dialog 2 with only the item's title and path; artist, album, year and comment are always
 * empty.
 */
final class AudioPlayerActivity_UpdateRunnable implements Runnable {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity_UpdateRunnable(AudioPlayerActivity audioplayer, AudioItem it)
    {
        this.owner = audioplayer;
        item = it;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.resetTrackInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        // infoReady is raised only after applyTrackInfo, so it never marks a half-filled set of
        // fields.
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
