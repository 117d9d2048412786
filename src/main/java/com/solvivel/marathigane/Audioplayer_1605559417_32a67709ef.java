/*
 * Binds the shared AudioPlayerActivity screen to one playlist manager. Each hook forwards to that
 * manager's static members, so the current playlist lives in the manager rather than in the
 * activity instance.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.Intent;

/**
 * Player screen "1605559417_32a67709ef": its manager is Audioplayer_1605559417_32a67709ef_PlaylistManager.
 */
public class Audioplayer_1605559417_32a67709ef extends AudioPlayerActivity {
    @Override
    protected Class<? extends Service> getManagerClass() {
        return Audioplayer_1605559417_32a67709ef_PlaylistManager.class;
    }

    @Override
    protected String getActionPrefix() {
        // The prefix is a literal here, while the other screens ask their manager for it.
        return "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.";
    }

    @Override
    protected Intent createLoadIntent(String filename) {
        return Audioplayer_1605559417_32a67709ef_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1605559417_32a67709ef_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1605559417_32a67709ef_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
