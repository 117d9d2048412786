/*
 * Specializes AudioPlayerActivity for one playlist manager and its own callback classes. The
 * playlist hooks delegate to static members of the manager, so every instance of this screen sees
 * the same current playlist. The factory methods give the activity's download and track-info
 * requests listeners and runnables that write back into this instance.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen "1605563008_80cc6b8e19": its manager is Audioplayer_1605563008_80cc6b8e19_PlaylistManager.
 */
public class Audioplayer_1605563008_80cc6b8e19 extends AudioPlayerActivity {
    @Override
    protected Class<? extends Service> getManagerClass() {
        return Audioplayer_1605563008_80cc6b8e19_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1605563008_80cc6b8e19_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1605563008_80cc6b8e19_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1605563008_80cc6b8e19_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1605563008_80cc6b8e19_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.DownloadListener newTrackListener(AudioItem item) {
        // Each listener carries the item it was made for, so results reach handleLoadedTrack
        // paired with the right item.
        return new Audioplayer_1605563008_80cc6b8e19_TrackCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1605563008_80cc6b8e19_InfoCallback(this, item);
    }

    @Override
    Runnable newStreamInfo(AudioItem item) {
        // The runnable fills dialog 2 from the item alone, with no track-info lookup.
        return new Audioplayer_1605563008_80cc6b8e19_UpdateRunnable(this, item);
    }

    @Override
    Runnable newInfoFailure() {
        return new Audioplayer_1605563008_80cc6b8e19_ToastRunnable(this);
    }
}
