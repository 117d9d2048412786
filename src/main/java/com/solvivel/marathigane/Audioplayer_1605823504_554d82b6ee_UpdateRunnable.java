/*
 * Fallback runnable for one AudioItem: it closes dialog 3, cancels the info request, resets the
 * info dialog and shows dialog 2 with the item's title and path.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605823504_554d82b6ee_UpdateRunnable
    implements Runnable
{
    final Audioplayer_1605823504_554d82b6ee activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.resetTrackInfoDialog();
        activity.infoTitle = item.title;
        // Metadata fields are blanked so the dialog shows no values left from an earlier track.
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.applyTrackInfo();
        activity.infoReady = true;
        activity.showDialog(2);
    }

    Audioplayer_1605823504_554d82b6ee_UpdateRunnable(Audioplayer_1605823504_554d82b6ee owner, AudioItem audioitem)
    {
        activity = owner;
        item = audioitem;
    }
}
