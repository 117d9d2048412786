/*
 * Shows dialog 2 for one item without any fetched track info, after removing dialog 3, cancelling
 * the pending request and resetting the dialog.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605580037_6912a68107_UpdateRunnable
    implements Runnable
{

    final Audioplayer_1605580037_6912a68107 owner;
    final AudioItem item;

    Audioplayer_1605580037_6912a68107_UpdateRunnable(Audioplayer_1605580037_6912a68107 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.resetTrackInfoDialog();
        owner.infoTitle = item.title;
        // Artist, album, year and comment are cleared, so only this item's title and path reach
        // dialog 2.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.applyTrackInfo();
        // The flag is raised after applyTrackInfo and before showDialog, once every field holds
        // this item's values.
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
