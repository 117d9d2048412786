/*
 * Configures AudioPlayerActivity for one playlist manager and its own callback classes. The
 * manager's static members hold the current playlist and build the load intent, so this screen
 * keeps no playlist of its own. Each factory call returns a new callback bound to this activity
 * and, for the item-based ones, to the given item.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen "1605602582_5d6de0e7ab": its manager is Audioplayer_1605602582_5d6de0e7ab_PlaylistManager.
 */
public class Audioplayer_1605602582_5d6de0e7ab extends AudioPlayerActivity {
    @Override
    protected Class<? extends Service> getManagerClass() {
        return Audioplayer_1605602582_5d6de0e7ab_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // This manager exposes the prefix as getPrefix, and the activity uses that value as its
        // action prefix.
        return Audioplayer_1605602582_5d6de0e7ab_PlaylistManager.getPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1605602582_5d6de0e7ab_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1605602582_5d6de0e7ab_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1605602582_5d6de0e7ab_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.DownloadListener newTrackListener(AudioItem item) {
        return new Audioplayer_1605602582_5d6de0e7ab_TrackCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1605602582_5d6de0e7ab_InfoCallback(this, item);
    }

    @Override
    Runnable newStreamInfo(AudioItem item) {
        return new Audioplayer_1605602582_5d6de0e7ab_UpdateRunnable(this, item);
    }

    @Override
    Runnable newInfoFailure() {
        return new Audioplayer_1605602582_5d6de0e7ab_ToastRunnable(this);
    }
}
