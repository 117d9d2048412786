/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with string-array resources, and saving a playlist to a file. Each outcome goes
 * out as a local broadcast, and the current status is kept both in a field and in shared
 * preferences, so other components can query it through the static isLoading, isSaving and
 * isExpanding helpers. The loaded or expanded playlist lives in a static field. EXPAND and SAVE
 * act on that field, so a successful LOAD or a setCurrentPlaylist call must come first.
 * Cancellation arrives on the main thread in onStartCommand and sets flags that the worker checks
 * after each long step.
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

public class Audioplayer_1605822439_70e997bda1_PlaylistManager extends IntentService {

    /**
     * These four fields are volatile because the main thread writes them in onStartCommand and
     * onDestroy while the worker thread reads them, and the other way round.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives the service instance, which stops once its queue drains; a later LOAD
     * replaces it only on success.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Also the name of the shared preferences file that holds the status.
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.solvivel.marathigane.Audioplayer_1605822439_70e997bda1.PlaylistManager";
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_NAME + ".";
    private static final String EXTRA_NAME_PREFIX = "com.solvivel.marathigane.PlaylistManager";

    // Actions invoked on this service
    private static final String ACTION_LOAD =                                   PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =                                 PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =                                   PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =                                 PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL";

    // Extras used by this service
    private static final String EXTRA_FILENAME =                                EXTRA_NAME_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID =                            EXTRA_NAME_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =                           EXTRA_NAME_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =                     EXTRA_NAME_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =                      EXTRA_NAME_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID =                             EXTRA_NAME_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =                    EXTRA_NAME_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =                       EXTRA_NAME_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =                                  EXTRA_NAME_PREFIX + ".extra.STATUS";

    // Actions broadcast by this service
    private static final String BROADCAST_PLAYLIST_LOADED =                     PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =                 PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED =                            PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED =                               PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =                               PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Preference key under which setStatus stores the enum's name().
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * Creates the service with a named worker thread.
     */
    public Audioplayer_1605822439_70e997bda1_PlaylistManager() {
        super("Audioplayer_1605822439_70e997bda1_PlaylistManager");
    }

    /**
     * Creates an intent that starts this service to load the named playlist file without any age limit.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // An explicit component intent, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605822439_70e997bda1_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A value of 0 turns off the freshness check in loadPlaylist, which runs only when
        // maxAgeMillis > 0; without this extra, onHandleIntent would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Every action and broadcast name defined here starts with this prefix, so receivers can match
     * on it.
     */
    static public String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_PREFIX;
    }

    /**
     * Returns the status of the playlist manager. The status in this context indicates the current activity. It doesn't
     * indicate whether a particular playlist has been loaded.
     * @return The state of the playlist manager.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            // valueOf throws IllegalArgumentException for a string that is not a constant name;
            // writeStatus only ever stores status.name().
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Updates the in-memory copy, used by broadcasts and onDestroy, and the persisted copy, read
     * by the static helpers from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS_KEY, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit returns only after the change is stored, so the new status is in place
                // before the broadcast the caller sends next.
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts for both isLoading and isSaving, because an expansion with saveAfter
        // ends in a save.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any loading or expanding of the playlist in this service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind queued work.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset within this instance, so any later LOAD or EXPAND handled by the
                // same instance also ends as cancelled.
                cancelled = true;
                if (playlistLoader != null) {
                    // Marks the worker-thread loader or expander as cancelled; onHandleIntent then
                    // reports CANCELLED_LOADING or CANCELLED_EXPANDING.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the intent, so onHandleIntent also receives ACTION_CANCEL and ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop unfinished work, but never interrupt a save
        if (status != PlaylistStatus.SAVING) {
            // Only the loader is spared during a save, because savePlaylist reuses playlistLoader
            // to write the file; the expander is cancelled regardless.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set first, so isLoading is true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty name ends with ERROR_LOADING; broadcastError adds the filename
                // extra only when the name is non-null.
                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Checked after loading returns, because a cancel can arrive mid-load; an
                    // expander left from an earlier EXPAND in this instance also counts.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // A null result carries the status loadPlaylist already set (STALE, NOT_FOUND or
                // ERROR_LOADING), so receivers learn why the load failed.
                if (playlist == null) {
                    // Send broadcast that playlist was not loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    // Send broadcast that playlist was loaded
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced only on success, so a failed load keeps the previous playlist
                    // available.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    // Only the id is broadcast; receivers get the playlist itself through
                    // getCurrentPlaylist.
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion reads the shared current playlist, so a load or setCurrentPlaylist
                // must have run before this intent.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String id = null;
                Playlist playlist = null;
                String[] fileReplacements;
                String[] titleReplacements;
                String[] descriptionReplacements;
                String[] trackTypeReplacements;

                id = sourcePlaylist.id;
                // All four extras must name string-array resources; a missing extra leaves 0,
                // which getStringArray rejects with Resources.NotFoundException, and nothing here
                // catches it.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Needs a non-empty name to save; a null name still passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                final boolean saveAfter = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    Resources res = null;
                    if (sourcePlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // this expansion.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                fileReplacements = res.getStringArray(filesResId);
                                titleReplacements = res.getStringArray(titlesResId);
                                descriptionReplacements = res.getStringArray(descriptionsResId);
                                trackTypeReplacements = res.getStringArray(trackTypesResId);
                                // The constructor takes only id and name; the remaining metadata
                                // is copied here.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.artwork = sourcePlaylist.artwork;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                playlist = playlistExpander.expand(fileReplacements, titleReplacements, descriptionReplacements,
                                        trackTypeReplacements).build();
                            }
                        }
                    }
                }
                // Checked before the result is published, so a cancelled expansion never replaces
                // currentPlaylist, even if expand returned a playlist.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

                if (playlist != null) {
                    // EXPANDED is stored and AudioService is notified before the broadcast goes
                    // out.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        // Send broadcast that playlist was expanded
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // With saveAfter, the status moves on to SAVING and then SAVED or
                    // ERROR_SAVING, and a second broadcast follows the EXPANDED one.
                    if (saveAfter) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current; a null playlist or a null or empty name leads to
                // ERROR_SAVING and an error broadcast.
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on cancel, loader failure, stale data, missing file or I/O error. Cancel
     * leaves the status at LOADING; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist playlist = null;

        // A fresh loader for each load, held in the field so a cancel can reach it.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // Captured before load, so time spent loading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // When the loader reports both cancelled and failed, the failure status is
                    // what gets recorded.
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                if (maxAgeMillis > 0) {
                    // For example, with a one-day limit of 86,400,000 ms and a timestamp
                    // 90,000,000 ms before now, the age exceeds the limit and the result is STALE;
                    // a timestamp in the future gives a negative age and is also STALE.
                    long playlistAge = now - playlistLoader.timestamp;
                    if (playlistAge < 0 || playlistAge > maxAgeMillis) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                }
                // The playlist is built only after the freshness check passes, so a stale file
                // never becomes the current playlist.
                playlist = playlistLoader.toPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        // Any failed guard, or any failed write, falls through to the ERROR_SAVING path at the
        // end.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistLoader field for writing, which is why onDestroy leaves the
            // loader alone while the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    // After logging, control leaves the try block and reaches the error status and
                    // broadcast below.
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * EXTRA_STATUS carries the status field at the moment of sending, so callers call setStatus
     * before this method.
     */
    private void broadcastError(String fileName, String id) {
        // Send broadcast that there was an error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries no status extra; receivers can read SAVED through readStatus.
     */
    private void broadcastPlaylistSaved(String fileName) {
        // Send broadcast that playlist was saved
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
