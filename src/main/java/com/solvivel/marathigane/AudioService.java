/*
 * Runs a bound Android service that plays one track at a time from a shared playlist with a single
 * MediaPlayer and announces every change through a local broadcast. A screen calls play with the
 * list, an index and a data source; the player prepares asynchronously and onPrepared starts it.
 * Pause, resume, completion and errors each send BROADCAST_STATE, so listeners can re-read
 * isPlaying and getCurrentItem. The static playlist can be replaced at any time, so index is
 * checked against it only when read.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist that a screen hands it with play (one MediaPlayer) and that the playlist
 * managers keep current through onPlaylistLoaded and onPlaylistExpanded. Screens bind it through
 * LocalBinder.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Sent whenever the track that plays, or whether it plays, changes.
     */
    static final String BROADCAST_STATE = "com.solvivel.marathigane.AudioService.broadcast.STATE";

    /**
     * Static, so the managers can hand a playlist over whether or not the service is running.
     */
    private static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    /**
     * Created in onCreate and released in onDestroy; every other method uses it in between.
     */
    MediaPlayer player;
    /**
     * Index in playlist of the track that plays; -1 before the first play.
     */
    private int index = -1;
    /**
     * True from onPrepared until the next play or an error; resume starts the player only while it
     * holds.
     */
    private boolean prepared;

    /**
     * Plays track index of list from dataSource, its URL or its cached local file.
     */
    void play(Playlist list, int index, String dataSource) {
        playlist = list;
        this.index = index;
        prepared = false;
        // reset returns the player to its idle state, so setDataSource is accepted whatever the
        // previous track was doing.
        player.reset();
        try {
            player.setDataSource(dataSource);
            player.prepareAsync();
        } catch (IOException e) {
            // On a bad source prepared stays false, so resume does nothing until another play
            // succeeds.
            e.printStackTrace();
        }
        broadcastState();
    }

    void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
        broadcastState();
    }

    /**
     * Starts the current track again where it was paused or, once it has ended, from its start.
     */
    void resume() {
        if (prepared) {
            player.start();
        }
        broadcastState();
    }

    boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * The track that plays or is paused; null before the first play or when the playlist handed
     * over since has no such track.
     */
    AudioItem getCurrentItem() {
        Playlist list = playlist;
        // Example: index 3 against a 3-item list returns null rather than throwing.
        return list != null && index >= 0 && index < list.items.size() ? list.items.get(index) : null;
    }

    private void broadcastState() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_STATE));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        broadcastState();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        broadcastState();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is unusable until the next play resets it.
        prepared = false;
        broadcastState();
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioService>(this);
    }
}
