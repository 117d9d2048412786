package com.solvivel.marathigane;

/**
 * Bound at construction to one activity and one item, and forwards loader events to that activity.
 */
final class Audioplayer_1605581892_2b674039b0_TrackCallback implements Callbacks.DownloadListener {
    final Audioplayer_1605581892_2b674039b0 this$0;
    final AudioItem val$item;

    Audioplayer_1605581892_2b674039b0_TrackCallback(Audioplayer_1605581892_2b674039b0 activity, AudioItem audioitem) {
        this$0 = activity;
        val$item = audioitem;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack loadedTrack) {
        this$0.handleLoadedTrack(val$item, loadedTrack);
    }

    @Override
    public final void onStatus(String s, int i) {
        // Only codes -3 and -1 update downloadMessage; all other codes are ignored.
        if (i == -3 || i == -1) {
            this$0.downloadMessage = s;
        }
    }
}
