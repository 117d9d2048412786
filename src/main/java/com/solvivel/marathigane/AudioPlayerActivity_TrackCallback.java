/*
 * Relays one item's download events to its AudioPlayerActivity. A loaded track goes to
 * handleLoadedTrack with the item bound at construction, and a status report may set the
 * activity's downloadMessage.
 */
package com.solvivel.marathigane;

final class AudioPlayerActivity_TrackCallback implements Callbacks.DownloadListener {
    final AudioPlayerActivity owner;
    final AudioItem item;

    AudioPlayerActivity_TrackCallback(AudioPlayerActivity audioplayer, AudioItem it)
    {
        this.owner = audioplayer;
        item = it;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack)
    {
        // The activity receives the item this listener was built for together with the track.
        owner.handleLoadedTrack(item, loadedTrack);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 keep their message in downloadMessage; every other code is dropped.
        if(code == -3 || code == -1)
        {
            owner.downloadMessage = message;
        }
    }
}
