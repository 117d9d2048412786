/*
 * Player screen that connects AudioPlayerActivity to PlaylistManager and supplies this screen's
 * own helper classes. The playlist hooks forward to static PlaylistManager members, so the current
 * playlist is read and written through the manager, not held in the activity. The four factory
 * methods return new objects that call back into this activity: a download listener, an info
 * callback and a fallback runnable, each bound to one AudioItem, and a failure toast.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen "1605648955_52604798cc": its manager is PlaylistManager.
 */
public class Audioplayer_1605648955_52604798cc extends AudioPlayerActivity {
    @Override
    protected Class<? extends Service> getManagerClass() {
        return PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return PlaylistManager.BASE_PACKAGE + ".PlaylistManager.";
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Each call returns a new listener bound to item, so results of separate downloads each keep
     * their own item.
     */
    @Override
    Callbacks.DownloadListener newTrackListener(AudioItem item) {
        return new Audioplayer_1605648955_52604798cc_TrackCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1605648955_52604798cc_InfoCallback(this, item);
    }

    @Override
    Runnable newStreamInfo(AudioItem item) {
        return new Audioplayer_1605648955_52604798cc_UpdateRunnable(this, item);
    }

    @Override
    Runnable newInfoFailure() {
        return new Audioplayer_1605648955_52604798cc_ToastRunnable(this);
    }
}
