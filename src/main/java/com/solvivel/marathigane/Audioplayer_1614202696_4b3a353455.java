/*
 * Player screen that connects AudioPlayerActivity to its own playlist manager and to its own
 * helpers. The service class, action prefix, load intent and current playlist are all taken from
 * static members of that manager. Each factory call returns a new helper bound to this activity,
 * and for the listener, info callback and fallback runnable also to one AudioItem, so a late
 * result still knows which item it concerns.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen "1614202696_4b3a353455": its manager is Audioplayer_1614202696_4b3a353455_PlaylistManager.
 */
public class Audioplayer_1614202696_4b3a353455 extends AudioPlayerActivity {
    @Override
    protected Class<? extends Service> getManagerClass() {
        return Audioplayer_1614202696_4b3a353455_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1614202696_4b3a353455_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1614202696_4b3a353455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1614202696_4b3a353455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1614202696_4b3a353455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.DownloadListener newTrackListener(AudioItem item) {
        return new Audioplayer_1614202696_4b3a353455_TrackCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new Audioplayer_1614202696_4b3a353455_InfoCallback(this, item);
    }

    @Override
    Runnable newStreamInfo(AudioItem item) {
        // The fallback fills the info dialog from the item alone, with no fetched metadata.
        return new Audioplayer_1614202696_4b3a353455_UpdateRunnable(this, item);
    }

    @Override
    Runnable newInfoFailure() {
        return new Audioplayer_1614202696_4b3a353455_ToastRunnable(this);
    }
}
