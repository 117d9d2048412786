/*
 * Download listener for one item of this player: a loaded track goes to handleLoadedTrack with
 * that item, and messages are kept in downloadMessage for codes -3 and -1 only.
 */
package com.solvivel.marathigane;

/**
 * Passes download results for a single AudioItem back to the activity.
 */
final class Audioplayer_1605823504_554d82b6ee_TrackCallback implements Callbacks.DownloadListener
{

    /**
     * Fixed at construction; a listener never changes the item it reports for.
     */
    private final AudioItem item;
    private final Audioplayer_1605823504_554d82b6ee activity;

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        // The item captured at construction is passed along with the track.
        activity.handleLoadedTrack(item, loadedtrack);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only the messages for codes -3 and -1 are kept
        if (code == -3 || code == -1)
        {
            // A later message with one of these codes overwrites an earlier one.
            activity.downloadMessage = message;
        }
    }

    Audioplayer_1605823504_554d82b6ee_TrackCallback(Audioplayer_1605823504_554d82b6ee owner, AudioItem audioitem)
    {
        activity = owner;
        item = audioitem;
    }
}
