/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step also records a PlaylistStatus, both in
 * the status field and in shared preferences, so other components can query progress through the
 * static helpers without binding to the service. A load reads a file through a PlaylistLoader,
 * rejects it if it is too old, and on success stores it in the static currentPlaylist and notifies
 * AudioService. An expand rebuilds currentPlaylist from four string-array resources, replaces it,
 * and can chain into a save. Cancel requests are acted on in onStartCommand on the main thread,
 * which sets flags that the worker checks after each step.
 */
package com.solvivel.marathigane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class PlaylistManager extends IntentService {
    /**
     * Preferences file holding the persisted status; getPreferencesName exposes it so code outside
     * the service can read the same file.
     */
    private static final String PREFS_NAME = PlaylistManager.BASE_PACKAGE + ".PlaylistManager";

    static final String PREF_STATUS_KEY = "STATUS";
    /**
     * In-memory mirror of the last status this instance wrote; volatile because onDestroy reads it
     * on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    static final String BASE_PACKAGE = "com.solvivel.marathigane.Audioplayer_1605648955_52604798cc";
    public static final String ACTION_LOAD = BASE_PACKAGE + ".PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = BASE_PACKAGE + ".PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = BASE_PACKAGE + ".PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = BASE_PACKAGE + ".PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME = "com.solvivel.marathigane.PlaylistManager.extra.FILENAME";
    /**
     * Read only by the expand branch; a missing ID arrives as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.marathigane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * When absent, a load allows one day of age; a value of 0 or less turns the age check off
     * entirely.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.marathigane.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.solvivel.marathigane.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.solvivel.marathigane.PlaylistManager.extra.PLAYLIST_ID";

    public static final String BROADCAST_PLAYLIST_LOADED = BASE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BASE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BASE_PACKAGE + ".PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BASE_PACKAGE + ".PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while the
     * worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Only ever set to true, so once a cancel arrives, every later load or expand in this instance
     * reports itself as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by all instances and outlives the service; load, expand and
     * setCurrentPlaylist replace it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    public PlaylistManager() {
        super("Audioplayer_1605648955_52604798cc_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // An age limit of 0 disables the staleness test, so any readable file loads regardless of
        // its timestamp.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns null when cancelled, failed, stale, missing or unreadable; for all but the first the
     * status records which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before reading, so the age is measured against the moment the request
                // began rather than when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the loader was cancelled, no status is set here; it stays LOADING, and
                // onHandleIntent detects the cancellation through loader.isCancelled().
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageMillisecs = now - loader.timestamp;
                    // For example, with a one-day limit (86,400,000 ms) and a timestamp two days
                    // old, the age is 172,800,000, so the result is STALE and null; a timestamp in
                    // the future gives a negative age and is also treated as stale.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent publishes it
                        // in currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
            String statusStr = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());

            // valueOf throws IllegalArgumentException if the stored text is not a constant name.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }

    public static String getPreferencesName() {
        return PREFS_NAME;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true, so a null playlist, a null or empty filename, and a failed write all end
        // in ERROR_SAVING plus an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field; because onDestroy skips the loader while the status is
            // SAVING, a save in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) { return; }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                error = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so once this returns, getStatus in any component already
        // sees the new value.
        storeStatus(PREF_STATUS_KEY, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistid) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status name so receivers can tell which failure occurred; the
        // filename and ID are added only when known.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistid != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistid);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * This and the next two helpers reflect the last persisted status, not whether the service is
     * actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, so every broadcast made from onHandleIntent has a
        // broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels by setting the loader state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked after loading, so even a load that finished is discarded once a
                    // cancel arrived; an expander left cancelled by an earlier request also takes
                    // this branch.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastNotLoaded = new Intent();
                        broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastNotLoaded);
                    } else if (playlist != null) {
                        Intent broadcastLoaded = new Intent();
                        broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers calling getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = playlist;
                        broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcastLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastLoaded);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call during the expansion does not
                // change the source being expanded.
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistID = original.id;
                    // Callers must supply all four resource IDs, because each one is read with
                    // getStringArray.
                    final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving, but a null filename does not; in that
                    // case savePlaylist later reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist = null;
                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives the original's id and name, and the metadata
                            // is copied across below, so only the tracks come from the resource
                            // arrays.
                            expander = new Playlist.PlaylistExpander(original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] trackTypes = resources.getStringArray(trackTypesResID);
                                expander.description = original.description;
                                expander.artwork = original.artwork;
                                expander.genre = original.genre;
                                expander.language = original.language;

                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Tested before the result, so a playlist built by an expander that was
                    // cancelled is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // Runs after the EXPANDED broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds when this intent is handled; savePlaylist
                // sets SAVING again itself.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then cancels any loader or expander
                // that is still pending or running.
                stopSelf();
            }
        }
        // Still passed on, so the CANCEL intent is also queued and reaches onHandleIntent, where
        // it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
