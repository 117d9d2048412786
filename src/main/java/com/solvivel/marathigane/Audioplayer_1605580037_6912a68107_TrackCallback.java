package com.solvivel.marathigane;

final class Audioplayer_1605580037_6912a68107_TrackCallback
    implements Callbacks.DownloadListener
{

    final Audioplayer_1605580037_6912a68107 this$0;
    final AudioItem val$item;

    Audioplayer_1605580037_6912a68107_TrackCallback(Audioplayer_1605580037_6912a68107 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedtrack)
    {
        // Passes the loaded track, together with the item captured at construction, back to the
        // activity.
        this$0.handleLoadedTrack(val$item, loadedtrack);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 update downloadMessage; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.downloadMessage = s;
        }
    }
}
