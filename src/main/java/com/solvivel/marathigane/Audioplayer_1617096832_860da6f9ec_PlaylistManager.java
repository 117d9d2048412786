/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. A load
 * reads a file and checks its age. An expand builds a playlist from four string-array resources,
 * and a save writes the current playlist to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so the static helpers can read the last status
 * without a service instance. The loaded or expanded playlist lives in a static field, and a
 * cancel is acted on in onStartCommand on the main thread.
 */
package com.solvivel.marathigane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1617096832_860da6f9ec_PlaylistManager extends IntentService {
    // Preference file and keys
    private static final String PREFS_NAME = "com.solvivel.marathigane.Audioplayer_1617096832_860da6f9ec.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Actions
    private static final String ACTION_LOAD = "com.solvivel.marathigane.Audioplayer_1617096832_860da6f9ec.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solvivel.marathigane.Audioplayer_1617096832_860da6f9ec.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solvivel.marathigane.Audioplayer_1617096832_860da6f9ec.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solvivel.marathigane.Audioplayer_1617096832_860da6f9ec.PlaylistManager.action.CANCEL";

    private static final String EXTRA_PREFIX = "com.solvivel.marathigane.PlaylistManager.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long. When the extra is absent, a load treats files older than one day as stale.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * These four carry ids of string-array resources read by an expand request. A missing extra
     * yields id 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; the expanded playlist is then
     * saved under that name.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Broadcast events
    private static final String BROADCAST_PREFIX = "com.solvivel.marathigane.Audioplayer_1617096832_860da6f9ec.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Built as EXTRA_PREFIX plus "extra.", so BROADCAST_EXTRA_FILENAME is the same string as
     * EXTRA_FILENAME and receivers get one key whichever constant the sender used.
     */
    public static final String BROADCAST_EXTRA_PREFIX = EXTRA_PREFIX + "extra.";
    public static final String BROADCAST_EXTRA_FILENAME = BROADCAST_EXTRA_PREFIX + "FILENAME";
    public static final String BROADCAST_EXTRA_STATUS = BROADCAST_EXTRA_PREFIX + "STATUS";
    public static final String BROADCAST_EXTRA_PLAYLIST_ID = BROADCAST_EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Set in onCreate. Every broadcast helper uses it, so none may run before the service is
     * created.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The volatile fields are written on the worker thread and read or changed on the main thread
     * in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Static, so the last loaded or expanded playlist outlives the service instance, and later
     * expand and save requests work on it.
     */
    private static Playlist currentPlaylist;


    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and not cleared afterwards. Later load and expand requests handled
     * by this instance then report as cancelled; save does not check it.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1617096832_860da6f9ec_PlaylistManager() {
        super("Audioplayer_1617096832_860da6f9ec_PlaylistManager");
    }

    /**
     * Builds an explicit intent naming this class, so the load request is delivered only to this
     * service.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1617096832_860da6f9ec_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it, then broadcasts either a saved
     * event or an error carrying ERROR_SAVING. A null playlist, or a null or empty filename, fails
     * at once without touching any file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Returns the playlist only when the file loads and is young enough. Every other outcome
     * returns null and leaves the reason in status: STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so the time the read takes is not counted in
                // the age.
                long currentMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled loader returns null without a new status, so the status stays
                // LOADING as set by the caller; a failed one sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Age is now minus the timestamp the loader read. With the one-day default
                    // (86,400,000 ms), a timestamp 90,000,000 ms in the past gives STALE. A
                    // timestamp in the future gives a negative age, which is also STALE unless the
                    // limit is 0 or less.
                    long ageMillis = currentMillis - loader.timestamp;
                    if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        Playlist loaded = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loaded);
                        return loaded;
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * All status changes go through here, so the field and the persisted value are updated
     * together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusToPrefs(PREF_STATUS, status);
    }

    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows reports it.
                editor.commit();
            }
        }
    }

    /**
     * Falls back to UNKNOWN when nothing was stored. valueOf needs the stored text to be a
     * PlaylistStatus name, which saveStatusToPrefs writes with value.name().
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // Try to read in case preferences were persisted
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PREF_STATUS)) {
            retVal = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return retVal;
    }

    public static String getPreferencesName() {
        return PREFS_NAME;
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell which step failed or
     * was cancelled. The filename and playlistId extras are added only when given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());

        if (filename != null) {
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        Audioplayer_1617096832_860da6f9ec_PlaylistManager.currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so they need no service
     * instance and show the last status written even after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is marked cancelled. This is skipped while a save is running,
        // because savePlaylist reuses the loader field for its writer.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (null != intent) {
            action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loaded = loadPlaylist(filename, maxAgeMillis);
                    // A cancel outranks the result: even a playlist that loaded is neither stored
                    // nor broadcast. A cancelled expander left from an earlier expand also counts
                    // here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loaded != null) {
                            // Update in memory playlist
                            if (null != loaded) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast is sent, so
                                // a receiver calling getCurrentPlaylist sees the new one.
                                currentPlaylist = loaded;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, loaded.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Nothing loaded; report the current status
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(BROADCAST_EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static current playlist, so a load or
                // setCurrentPlaylist must have run first. Without one, the request ends with
                // ERROR_EXPANDING.
                Playlist playlist = this.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expanded = null;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. With the save flag set,
                // savePlaylist is still called and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander is published in the volatile field before it runs, so a
                        // cancel or onDestroy on the main thread can stop it.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            // Description, options, category and extras are copied from the source
                            // playlist; the tracks come from the four arrays.
                            expander.description = playlist.description;
                            expander.options = playlist.options;
                            expander.category = playlist.category;
                            expander.extras = playlist.extras;

                            expanded = expander
                                    .expand(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

                // Cancellation is checked before the result, so an expander cancelled during
                // expand reports CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService hears of the expanded playlist before the broadcast and before
                    // it replaces currentPlaylist.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Now handle optional save
                    if (saveAfterExpanding) {
                        // Saving follows the expanded broadcast. Receivers therefore see
                        // PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error. The status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment. A null playlist or filename
                // becomes ERROR_SAVING inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(this.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
}
