/*
 * Passes one item's download results to its screen. onTrackLoaded hands the track to
 * handleLoadedTrack, and onStatus may record a message in the screen's downloadMessage.
 */
package com.solvivel.marathigane;

final class Audioplayer_1605580037_6912a68107_TrackCallback
    implements Callbacks.DownloadListener
{

    final Audioplayer_1605580037_6912a68107 owner;
    final AudioItem item;

    Audioplayer_1605580037_6912a68107_TrackCallback(Audioplayer_1605580037_6912a68107 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        // Passes the loaded track, together with the item captured at construction, back to the
        // activity.
        owner.handleLoadedTrack(item, loadedtrack);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 update downloadMessage; all other codes are ignored.
        if (code == -3 || code == -1)
        {
            // Example: a status ("timeout", -1) sets downloadMessage to "timeout", while the same
            // message with code 0 leaves the previous value.
            owner.downloadMessage = message;
        }
    }
}
