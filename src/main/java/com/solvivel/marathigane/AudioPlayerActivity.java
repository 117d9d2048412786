/*
 * Ties a screen's playlist, the list view and two bound services together. onCreate asks the
 * screen's manager service to load the saved playlist. A NOT_FOUND or STALE answer triggers an
 * expansion from resources, and a loaded or expanded playlist fills the adapter. AudioService
 * plays tracks, and AudioCacheService supplies cached copies and download states, which cache
 * broadcasts keep current. Both service fields stay null until bound, and every use checks for
 * that. Track info runs through TrackFetcher and the helper classes, with dialog 3 for progress
 * and dialog 2 for the result.
 */
package com.solvivel.marathigane;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A player screen: loads its playlist through its own playlist manager, lists the tracks and plays
 * them through AudioService. Each Audioplayer_&lt;id&gt; supplies its manager; its resources are
 * found by its class name (&lt;ClassName&gt;_title, _files, _titles, _descriptions, _track_types).
 */
public abstract class AudioPlayerActivity extends Activity {
    /**
     * Extra keys are the same for all twelve managers.
     */
    static final String EXTRA_PREFIX = "com.solvivel.marathigane.PlaylistManager.extra.";
    /**
     * A saved playlist older than a day is expanded again from the resources.
     */
    static final long MAX_AGE_MILLISECS = 86400000L;
    /**
     * Extra keys of AudioCacheService's and FileDownloader's broadcasts.
     */
    static final String CACHE_EXTRA = "com.solvivel.marathigane.extra.";

    // ---- The screen's own playlist manager, supplied by each Audioplayer_<id> ----

    protected abstract Class<? extends Service> getManagerClass();

    /**
     * Prefix of the manager's actions and broadcasts, "...Audioplayer_&lt;id&gt;.PlaylistManager.".
     */
    protected abstract String getActionPrefix();

    /**
     * This returns the manager's load request for the file; onCreate adds the maximum age and
     * starts it.
     */
    protected abstract Intent createLoadIntent(String filename);

    /**
     * The receiver reads the manager's playlist from here when LOADED or EXPANDED arrives.
     */
    protected abstract Playlist getCurrentPlaylist();

    /**
     * expandPlaylist stores an empty playlist here before asking the manager to fill it.
     */
    protected abstract void setCurrentPlaylist(Playlist playlist);

    // ---- State ----

    private Playlist playlist;
    /**
     * The adapter holds the shown tracks. Its positions are the indexes playTrack passes to
     * AudioService along with playlist.
     */
    private ArrayAdapter<AudioItem> tracks;
    private ListView trackList;
    private TextView message;
    private TextView nowPlaying;
    private Button playPause;
    /**
     * This is null until onServiceConnected and again after a disconnect.
     */
    AudioService audioService;
    AudioCacheService cacheService;
    /**
     * The last progress in percent of each download, by URL.
     */
    private final Map<String, Integer> downloadProgress = new HashMap<>();

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Stripping the prefix turns the prefix plus "broadcast.ERROR" into "broadcast.ERROR".
            String broadcast = intent.getAction().substring(getActionPrefix().length());
            if ("broadcast.PLAYLIST_LOADED".equals(broadcast) || "broadcast.PLAYLIST_EXPANDED".equals(broadcast)) {
                showTracks(getCurrentPlaylist());
            } else if ("broadcast.PLAYLIST_NOT_LOADED".equals(broadcast)) {
                String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
                // A missing or stale file is rebuilt from resources; any other status only shows
                // the message.
                if (PlaylistStatus.NOT_FOUND.name().equals(status) || PlaylistStatus.STALE.name().equals(status)) {
                    expandPlaylist();
                } else {
                    message.setText(R.string.player_not_loaded);
                }
            } else if ("broadcast.ERROR".equals(broadcast)) {
                // The message shows only while no tracks are listed, so a failed save after an
                // expansion leaves the tracks in view.
                message.setText(R.string.player_not_loaded);
            }
        }
    };

    private final BroadcastReceiver playbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any playback state broadcast redraws the now-playing text, the button and the
            // checked row.
            showPlayback();
        }
    };

    /**
     * Keeps a download's last progress and redraws the tracks' download states.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Status, load and delete broadcasts carry no total, so they only trigger a redraw.
            long total = intent.getLongExtra(CACHE_EXTRA + "TOTAL_BYTES", 0);
            if (total > 0) {
                // For 2500 of 10000 bytes this stores 100 * 2500 / 10000 = 25. Multiplying in long
                // before dividing keeps the percentage from truncating to 0.
                downloadProgress.put(intent.getStringExtra(CACHE_EXTRA + "FROM_URI"),
                        (int) (100 * intent.getLongExtra(CACHE_EXTRA + "PROGRESS_BYTES", 0) / total));
            }
            tracks.notifyDataSetChanged();
        }
    };

    /**
     * One connection for AudioService and AudioCacheService, both bound while the screen lives.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Both services bind through this one connection, so the service's type tells which
            // one connected.
            Object service = binder instanceof LocalBinder ? ((LocalBinder<?>) binder).getService() : null;
            if (service instanceof AudioService) {
                audioService = (AudioService) service;
                showPlayback();
            } else if (service instanceof AudioCacheService) {
                cacheService = (AudioCacheService) service;
                // Each screen keeps its own cache file.
                cacheService.switchCache(AudioPlayerActivity.this.getClass().getSimpleName() + ".cache");
                // The rows are redrawn because describeTrack can now read cache states.
                tracks.notifyDataSetChanged();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both run in this process, so they go together.
            audioService = null;
            cacheService = null;
        }
    };

    // ---- Lifecycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player);
        setTitle(resourceId("title", "string"));
        message = findViewById(R.id.player_message);
        nowPlaying = findViewById(R.id.player_now_playing);
        playPause = findViewById(R.id.player_play_pause);
        trackList = findViewById(R.id.player_tracks);
        // The message view shows only while the adapter is empty.
        trackList.setEmptyView(message);
        // The two-line layout has text1 and text2, and its activated style marks the checked row.
        tracks = new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_activated_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(describeTrack(getItem(position)));
                return row;
            }
        };
        trackList.setAdapter(tracks);
        trackList.setOnItemClickListener((parent, view, position, id) -> playTrack(position));
        registerForContextMenu(trackList);
        // With nothing playing, currentPosition() is -1. Previous then asks for -2 and Next for 0,
        // so Next starts the first track and Previous is ignored.
        findViewById(R.id.player_previous).setOnClickListener(v -> playTrack(currentPosition() - 1));
        findViewById(R.id.player_next).setOnClickListener(v -> playTrack(currentPosition() + 1));
        playPause.setOnClickListener(v -> togglePlayPause());

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        // The managers' broadcasts carry CATEGORY_DEFAULT, which a filter must list to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver listens only to this screen's manager, because the actions carry its
        // prefix.
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(getActionPrefix() + "broadcast." + broadcast);
        }
        broadcasts.registerReceiver(receiver, filter);
        broadcasts.registerReceiver(playbackReceiver, new IntentFilter(AudioService.BROADCAST_STATE));
        // Download progress and cache events share one filter, and a single redraw serves them
        // all.
        IntentFilter cacheFilter = new IntentFilter("com.solvivel.marathigane.FileDownloader.broadcast.PROGRESS");
        for (String broadcast : new String[] {"STATUS_CHANGE", "LOADED", "DELETED"}) {
            cacheFilter.addAction("com.solvivel.marathigane.AudioCache.broadcast." + broadcast);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcasts.registerReceiver(cacheReceiver, cacheFilter);
        // Both bindings use the same connection, so the single unbindService in onDestroy releases
        // both.
        bindService(new Intent(this, AudioService.class), connection, Context.BIND_AUTO_CREATE);
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);

        Intent load = createLoadIntent(getPlaylistFilename());
        // A saved playlist older than this is reported as STALE and then expanded again.
        load.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
        startService(load);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(this);
        broadcasts.unregisterReceiver(receiver);
        broadcasts.unregisterReceiver(playbackReceiver);
        broadcasts.unregisterReceiver(cacheReceiver);
        unbindService(connection);
        super.onDestroy();
    }

    // ---- Playlist ----

    String getPlaylistFilename() {
        // The file is named from the screen's simple class name, so each screen keeps its own
        // playlist file.
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * The screen's resource &lt;ClassName&gt;_&lt;name&gt;.
     */
    private int resourceId(String name, String type) {
        // getIdentifier returns 0 when no such resource exists.
        return getResources().getIdentifier(getClass().getSimpleName() + "_" + name, type, getPackageName());
    }

    /**
     * Builds the playlist afresh from the screen's four arrays and saves it.
     */
    private void expandPlaylist() {
        // An empty playlist named after the screen replaces the current one before the manager
        // fills it.
        setCurrentPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        Intent expand = new Intent(getActionPrefix() + "action.EXPAND", null, this, getManagerClass());
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", resourceId("files", "array"));
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", resourceId("titles", "array"));
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", resourceId("descriptions", "array"));
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", resourceId("track_types", "array"));
        expand.putExtra(EXTRA_PREFIX + "FILENAME", getPlaylistFilename());
        // This makes the manager write the expanded playlist to the file, so the next launch can
        // load it.
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks(Playlist shown) {
        // playTrack hands this playlist to AudioService with the track's position.
        playlist = shown;
        tracks.clear();
        tracks.addAll(shown.items);
        showPlayback();
    }

    /**
     * A track's description and, while the cache holds it, its download state.
     */
    private String describeTrack(AudioItem item) {
        // Before the cache service binds, every track reads as an empty item.
        CacheItem cached = cacheService == null ? CacheItem.empty() : cacheService.getCacheItem(item.path);
        // A copy found in place when a download is asked for again is READY with its flag set.
        CacheItem.State state = cached.flag && cached.state == CacheItem.State.READY ? CacheItem.State.DOWNLOADED : cached.state;
        Integer percent = downloadProgress.get(item.path);
        // The state's ordinal indexes the labels array, so that array must follow the order of
        // CacheItem.State. The progress fills the label's format argument and is 0 before any
        // progress arrives.
        String label = String.format(getResources().getStringArray(R.array.player_download_states)[state.ordinal()], percent == null ? 0 : percent);
        // A state with an empty label shows the description alone.
        return label.isEmpty() ? item.description : getString(R.string.player_track_state, item.description, label);
    }

    // ---- Playback ----

    /**
     * Position in the list of the track that plays or is paused, -1 if none of this screen's.
     */
    private int currentPosition() {
        // getPosition matches by identity, since AudioItem does not override equals. A track from
        // another screen's playlist gives -1.
        return audioService == null ? -1 : tracks.getPosition(audioService.getCurrentItem());
    }

    /**
     * Plays the track at position: from its cached file if AudioCacheService holds it, otherwise
     * from its URL. Positions outside the list are ignored.
     */
    void playTrack(int position) {
        if (audioService != null && position >= 0 && position < tracks.getCount()) {
            String url = tracks.getItem(position).path;
            boolean cached = cacheService != null && cacheService.isCached(url);
            // A cached track plays from its local file, any other from its URL.
            audioService.play(playlist, position, cached ? cacheService.getItemPath(url) : url);
        }
    }

    private void togglePlayPause() {
        if (audioService == null) {
            return;
        }
        if (audioService.isPlaying()) {
            audioService.pause();
        } else if (audioService.getCurrentItem() != null) {
            audioService.resume();
        } else {
            playTrack(0);
        }
    }

    private void showPlayback() {
        AudioItem current = audioService == null ? null : audioService.getCurrentItem();
        boolean playing = audioService != null && audioService.isPlaying();
        nowPlaying.setText(current == null ? "" : getString(playing ? R.string.player_playing : R.string.player_paused, current.title));
        playPause.setText(playing ? R.string.player_pause : R.string.player_play);
        // The row is checked only when the current track belongs to this list.
        int position = currentPosition();
        if (position >= 0) {
            trackList.setItemChecked(position, true);
        } else {
            trackList.clearChoices();
        }
    }

    // ---- Track menu ----

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(Menu.NONE, R.id.player_menu_track_info, Menu.NONE, R.string.player_track_info);
        // Download actions are offered only for "file" tracks while the cache service is bound.
        if (cacheService != null && "file".equals(tracks.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position).trackType)) {
            menu.add(Menu.NONE, R.id.player_menu_download, Menu.NONE, R.string.player_download);
            menu.add(Menu.NONE, R.id.player_menu_cancel_download, Menu.NONE, R.string.player_cancel_download);
            menu.add(Menu.NONE, R.id.player_menu_delete_download, Menu.NONE, R.string.player_delete_download);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info's position picks the track that was long-pressed.
        AudioItem track = tracks.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
        if (item.getItemId() == R.id.player_menu_track_info) {
            showTrackInfo(track);
            return true;
        } else if (item.getItemId() == R.id.player_menu_download) {
            cacheService.downloadFile(track.path);
            return true;
        } else if (item.getItemId() == R.id.player_menu_cancel_download) {
            cacheService.cancelDownload(track.path);
            return true;
        } else if (item.getItemId() == R.id.player_menu_delete_download) {
            cacheService.deleteCache(track.path);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // ---- Track info ----

    /**
     * What dialog 2 shows, filled by the screen's info classes; downloadMessage keeps a failed
     * fetch's message.
     */
    String downloadMessage;
    /**
     * The info callback fills these fields, and applyTrackInfo composes them into dialog 2's text.
     */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoPath;
    /**
     * onCreateDialog builds dialog 2 only while this is true.
     */
    boolean infoReady;
    private String infoText;
    /**
     * This holds the live request. Replacing it or setting it to null makes results from older
     * requests be ignored.
     */
    private TrackFetcher trackFetcher;

    // The screen's own track-info classes; the base's are AudioPlayerActivity_TrackCallback, _InfoCallback,
    // _UpdateRunnable and _ToastRunnable.

    Callbacks.DownloadListener newTrackListener(AudioItem item) {
        // These four factories give a screen the place to supply its own info classes.
        return new AudioPlayerActivity_TrackCallback(this, item);
    }

    InfoCallback newInfoCallback(AudioItem item) {
        return new AudioPlayerActivity_InfoCallback(this, item);
    }

    Runnable newStreamInfo(AudioItem item) {
        return new AudioPlayerActivity_UpdateRunnable(this, item);
    }

    Runnable newInfoFailure() {
        return new AudioPlayerActivity_ToastRunnable(this);
    }

    /**
     * Shows dialog 3, then dialog 2: a stream's title and path, or a file's ID3 tag once the file
     * is fetched (the cached copy if there is one).
     */
    void showTrackInfo(AudioItem item) {
        // Any earlier request is cancelled first, so its late result is dropped.
        cancelTrackInfoRequest();
        infoReady = false;
        showDialog(3);
        if ("stream".equals(item.trackType)) {
            // A stream is not fetched; its info runner runs at once on this thread.
            newStreamInfo(item).run();
        } else {
            // The fetcher uses the cache service, which can be null if it is not yet bound.
            trackFetcher = new TrackFetcher(this, cacheService, newTrackListener(item), newInfoFailure());
            trackFetcher.fetch(item.path);
        }
    }

    /**
     * Reads the fetched file's tag on a worker thread and hands it to the info callback on the
     * main thread, unless the request was cancelled meanwhile. A fetched copy of its own is
     * deleted once read.
     */
    void handleLoadedTrack(AudioItem item, LoadedTrack track) {
        // The request is captured now, so the result can later be checked against the one still
        // live.
        TrackFetcher request = trackFetcher;
        new Thread(() -> {
            Runnable result;
            try {
                // Reading the tag is file I/O, so it happens off the main thread.
                TrackInfo info = TrackInfo.read(track.file);
                result = () -> newInfoCallback(item).onTrackInfo(info);
            } catch (IOException e) {
                result = newInfoFailure();
            }
            // Only a copy fetched for this request is deleted; a cached file stays.
            if (!track.cached) {
                track.file.delete();
            }
            // The result is copied to an effectively final variable for the lambda.
            Runnable shown = result;
            runOnUiThread(() -> {
                // A cancelled or superseded request no longer matches, so its result, success or
                // failure, is dropped.
                if (request == trackFetcher) {
                    shown.run();
                }
            });
        }).start();
    }

    void cancelTrackInfoRequest() {
        if (trackFetcher != null) {
            // The flag tells the fetcher itself to stop; clearing the field makes pending results
            // fail the identity check.
            trackFetcher.cancelled = true;
            trackFetcher = null;
        }
    }

    /**
     * Composes dialog 2's text from the info fields.
     */
    void applyTrackInfo() {
        // The string resource takes the six fields in this order.
        infoText = getString(R.string.trackinfo_text, infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath);
    }

    /**
     * Drops dialog 2, so that showDialog(2) builds it anew from the info.
     */
    void resetTrackInfoDialog() {
        // showDialog otherwise reuses a dialog it built before, with its old text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.trackinfo_progress));
            // Cancelling the progress dialog also cancels the request, so no info dialog follows.
            progress.setOnCancelListener(dialog -> cancelTrackInfoRequest());
            return progress;
        }
        // Dialog 2 only once its info is ready (not when the screen is recreated without it).
        if (id == 2 && infoReady) {
            return new AlertDialog.Builder(this).setTitle(R.string.trackinfo_title).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
