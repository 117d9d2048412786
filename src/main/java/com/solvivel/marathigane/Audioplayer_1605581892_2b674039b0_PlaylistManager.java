/*
 * Loads, expands and saves playlists on a background worker thread, and reports each outcome to
 * listeners in the same process through LocalBroadcastManager. Callers start the service with
 * action intents; createLoadIntent builds the load intent. onHandleIntent dispatches on the
 * action, runs a Playlist loader or expander, and sends a loaded, expanded, saved, not-loaded or
 * error broadcast. Each step writes a status both to a volatile field and to private
 * SharedPreferences, so readStatus and the is... helpers can query progress from any context.
 * Expand and save both operate on the static current playlist, so a load or setCurrentPlaylist
 * must happen before either of them.
 */
package com.solvivel.marathigane;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605581892_2b674039b0_PlaylistManager extends IntentService {
    /**
     * The action names choose the branch taken in onHandleIntent, and ACTION_CANCEL is also
     * checked in onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.action.CANCEL";
    /**
     * Receivers must register for these exact action strings with the local broadcast manager,
     * because system-wide receivers never see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.broadcast.ERROR";
    /**
     * The extra keys use a shorter prefix than the action strings, so they do not begin with the
     * value returned by getPrefix.
     */
    private static final String EXTRA_FILENAME = "com.solvivel.marathigane.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.solvivel.marathigane.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.solvivel.marathigane.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.marathigane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less disables the staleness check. When the extra is absent,
     * onHandleIntent falls back to one day, which is 86,400,000 ms.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.marathigane.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This is the SharedPreferences key under which writeStatus stores the status name and
     * readStatus reads it back.
     */
    private static final String STATUS = "STATUS";
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * A cancel intent sets this flag. It is checked after a load finishes and before an expansion
     * starts.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * This field is static, so every instance shares it, and it outlives a single service run for
     * as long as the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 turns off the staleness check, so any stored file is accepted whatever its
     * timestamp. Pass the returned intent to startService.
     */
    static Intent createLoadIntent(Context context, String file) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605581892_2b674039b0_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing or an I/O
     * error occurs. When the loader reports cancellation, the status set by the caller is left as
     * it is; failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            long now;
            try {
                // The clock is read before the load, so the age is measured from the moment the
                // load started.
                now = System.currentTimeMillis();
                loader.load(this, file);
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // For example, a file stamped 2,000 ms before now with a max age of 1,000 ms
                    // gives an age of 2,000, which is over the limit, so the status becomes STALE.
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs > 0) {
                        if (age < 0 || age > maxAgeMillisecs) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, which is before
                    // handleActionLoad makes it current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING with
     * an error broadcast, whose filename extra may be absent. On success the status becomes SAVED
     * before the saved broadcast goes out.
     */
    private void savePlaylist(Playlist playlist, String file) {
        if (playlist != null && file != null && !"".equals(file)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced with one that wraps the playlist. Because the status is
            // SAVING at this point, onDestroy leaves this loader alone.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, file);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(file);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(file, null);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getPrefix() {
        return "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager.";
    }

    public Audioplayer_1605581892_2b674039b0_PlaylistManager() {
        super("Audioplayer_1605581892_2b674039b0_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is allowed to finish. A pending or running load is marked
        // cancelled by setting its state field directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel
        // reaches the work in flight instead of waiting behind it in the queue. stopSelf then ends
        // the service, which leads to onDestroy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is written before the filename is validated, so isLoadingOrExpanding
                // reports true for the whole time the request is being handled.
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 3600 * 24 * 1000L);
                if (file != null && !"".equals(file)) {
                    final Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
                    // A cancellation seen here wins over the result. The outcome is reported as
                    // CANCELLED_LOADING even when a playlist was built.
                    if (cancelled || ((loader != null && loader.isCancelled())||(expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    } else {
                        if (playlist != null) {
                            handleActionLoad(playlist, file);
                        } else {
                            // The not-loaded broadcast carries the status that loadPlaylist left
                            // behind, such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can
                            // tell these cases apart.
                            Intent notLoaded = new Intent();
                            notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoaded.putExtra(EXTRA_STATUS, status.name());
                            notLoaded.putExtra(EXTRA_FILENAME, file);
                            broadcastManager.sendBroadcast(notLoaded);
                        }
                    }
                } else {
                    // This branch covers a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the static current playlist. If nothing has been loaded or
                // set, the request ends in ERROR_EXPANDING with no playlist id.
                final Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Callers must supply all four array resource ids. The default of 0 is not a
                    // valid resource id, and getStringArray throws for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String file = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving happens only when the flag is set and the filename is not empty. A
                    // missing filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    boolean save = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist newPlaylist = null;
                    // This check runs before the expansion, so a cancel that arrived earlier skips
                    // the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                if (expander != null) {
                                    String[] fileNames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The metadata is copied from the source playlist; only the
                                    // track list comes from the resource arrays.
                                    expander.description = playlist.description;
                                    expander.genre = playlist.genre;
                                    expander.author = playlist.author;
                                    expander.artwork = playlist.artwork;
                                    newPlaylist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // onStartCommand or onDestroy may cancel the expander while expand is running.
                    // That cancellation is detected here, after the build.
                    if (expander != null && expander.isCancelled()) {
                        playlistId = playlist.id;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the new playlist before handleActionExpand makes
                        // it current and broadcasts it.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        handleActionExpand(newPlaylist, file, save);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // The save writes whatever playlist is current when this intent is handled to the
                // file named in the intent.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String file = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, file);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is done in onStartCommand.
            }
        }
    }

    /**
     * The playlist is made current before the broadcast, so receivers that call getCurrentPlaylist
     * see the new one.
     */
    private void handleActionLoad(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent loaded = new Intent();
            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            loaded.putExtra(EXTRA_FILENAME, filename);
            loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loaded);
        }
    }

    /**
     * The expanded broadcast goes out before any save, so a failed save arrives as a separate
     * error broadcast afterwards.
     */
    private void handleActionExpand(Playlist playlist, String filename, boolean save) {
        if (playlist != null) {
            Intent expanded = new Intent();
            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expanded);
        }
        if (save) {
            savePlaylist(playlist, filename);
        }
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * The status extra is read from the field, so setStatus must be called before this method.
     * Filename and id extras are left out when they are null.
     */
    private void broadcastError(String playlistFilename, String playlistIdentifier) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistIdentifier != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeping the status in both places lets this instance read the field cheaply, while other
     * components read the persisted copy through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable here because this runs on the
                // worker thread. It means the new value is visible to readStatus as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored text always comes from name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.solvivel.marathigane.Audioplayer_1605581892_2b674039b0.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers go by the persisted status, so a status written just before the process ended
     * is still reported until the next setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }
}
