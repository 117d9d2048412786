/*
 * Info callback bound to one player and one AudioItem that turns a fetch result into the
 * track-info dialog. It removes dialog 3 and cancels the pending request, then writes the player's
 * info fields and shows dialog 2.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605823504_554d82b6ee_InfoCallback
    implements InfoCallback
{
    final Audioplayer_1605823504_554d82b6ee activity;
    final AudioItem item;

    /**
     * Fills the activity's info fields for the captured item and shows dialog 2 in place of dialog
     * 3.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        // The title and path always come from the item; only artist, album and year come from the
        // result.
        activity.infoTitle = item.title;
        // A null result blanks artist, album and year so values from an earlier track are not
        // shown.
        if (trackinfo != null)
        {
            activity.infoArtist = trackinfo.artist;
            activity.infoAlbum = trackinfo.album;
            activity.infoYear = trackinfo.year;
        } else
        {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // The comment field is cleared on every result, with or without info.
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.applyTrackInfo();
        // Set after applyTrackInfo and before the dialog is shown.
        activity.infoReady = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }

    Audioplayer_1605823504_554d82b6ee_InfoCallback(Audioplayer_1605823504_554d82b6ee owner, AudioItem audioitem)
    {
        activity = owner;
        item = audioitem;
    }
}
