/*
 * Completes a track-info request for one item on its screen. It closes dialog 3, cancels the
 * request, copies the item's title and path and the result's artist, album and year into the
 * screen, applies them and shows dialog 2.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605580037_6912a68107_InfoCallback
    implements InfoCallback
{

    final Audioplayer_1605580037_6912a68107 owner;
    final AudioItem item;

    Audioplayer_1605580037_6912a68107_InfoCallback(Audioplayer_1605580037_6912a68107 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.infoTitle = item.title;
        // A null trackinfo is allowed. The fields are then cleared, so the dialog shows no values
        // left from an earlier item.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // The comment is always blanked; nothing from trackinfo is copied into it.
        owner.infoComment = "";
        owner.infoPath = item.path;
        // applyTrackInfo reads the fields set just above, so it has to come after them.
        owner.applyTrackInfo();
        owner.infoReady = true;
        owner.resetTrackInfoDialog();
        // All info fields are set before showDialog(2), so the dialog reads this item's values.
        owner.showDialog(2);
    }
}
