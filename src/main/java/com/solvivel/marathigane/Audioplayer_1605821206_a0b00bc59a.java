/*
 * Player screen that ties AudioPlayerActivity to its own playlist manager service. Every hook
 * forwards to a static member of that manager, which holds this screen's loaded playlist through
 * getLoadedPlaylist and setLoadedPlaylist. No factory method for listeners or runnables is
 * overridden, so this screen uses the ones it inherits from AudioPlayerActivity.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen "1605821206_a0b00bc59a": its manager is Audioplayer_1605821206_a0b00bc59a_PlaylistManager.
 */
public class Audioplayer_1605821206_a0b00bc59a extends AudioPlayerActivity {
    @Override
    protected Class<? extends Service> getManagerClass() {
        return Audioplayer_1605821206_a0b00bc59a_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        return Audioplayer_1605821206_a0b00bc59a_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1605821206_a0b00bc59a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1605821206_a0b00bc59a_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1605821206_a0b00bc59a_PlaylistManager.setLoadedPlaylist(playlist);
    }
}
