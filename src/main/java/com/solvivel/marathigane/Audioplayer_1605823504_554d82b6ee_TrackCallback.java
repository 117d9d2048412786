package com.solvivel.marathigane;

/**
 * Passes download results for a single AudioItem back to the activity.
 */
final class Audioplayer_1605823504_554d82b6ee_TrackCallback implements Callbacks.DownloadListener
{

    private final AudioItem item;
    private final Audioplayer_1605823504_554d82b6ee activity;

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        // The item captured at construction is passed along with the track.
        activity.handleLoadedTrack(item, loadedtrack);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only the messages for codes -3 and -1 are kept
        if (i == -3 || i == -1)
        {
            // A later message with one of these codes overwrites an earlier one.
            activity.downloadMessage = s;
        }
    }

    Audioplayer_1605823504_554d82b6ee_TrackCallback(Audioplayer_1605823504_554d82b6ee audioplayer_1605823504_554d82b6ee, AudioItem audioitem)
    {
        activity = audioplayer_1605823504_554d82b6ee;
        item = audioitem;
    }
}
