/*
 * Player screen that ties AudioPlayerActivity to its own playlist manager: the service class, load
 * intent and current playlist come from that manager's static members. Unlike the other screens,
 * its factory methods return AudioplayerTrackCallback, AudioplayerDialogCallback,
 * AudioplayerRefreshTask and AudioplayerErrorToast, each created anew per call and bound to this
 * activity.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen "1617096832_860da6f9ec": its manager is Audioplayer_1617096832_860da6f9ec_PlaylistManager.
 */
public class Audioplayer_1617096832_860da6f9ec extends AudioPlayerActivity {
    @Override
    protected Class<? extends Service> getManagerClass() {
        return Audioplayer_1617096832_860da6f9ec_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // A fixed literal here, while most other screens ask their manager for the prefix.
        return "com.solvivel.marathigane.Audioplayer_1617096832_860da6f9ec.PlaylistManager.";
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1617096832_860da6f9ec_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1617096832_860da6f9ec_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1617096832_860da6f9ec_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Callbacks.DownloadListener newTrackListener(AudioItem item) {
        return new AudioplayerTrackCallback(this, item);
    }

    @Override
    InfoCallback newInfoCallback(AudioItem item) {
        return new AudioplayerDialogCallback(this, item);
    }

    @Override
    Runnable newStreamInfo(AudioItem item) {
        return new AudioplayerRefreshTask(this, item);
    }

    @Override
    Runnable newInfoFailure() {
        return new AudioplayerErrorToast(this);
    }
}
