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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate handler thread.
 */
public class Audioplayer_1605563008_80cc6b8e19_PlaylistManager extends IntentService {
    /**
     * Action names and extra keys use different prefixes. Senders and receivers must build them
     * from these same constants, or the intents will not match.
     */
    private static final String ACTION_PREFIX = "com.solvivel.marathigane.Audioplayer_1605563008_80cc6b8e19.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.solvivel.marathigane.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * One day: 24*60*60*1000 = 86,400,000 ms. This is used when a load intent carries no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24*60*60*1000L;
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * This SharedPreferences file holds the status, so other components can read it through
     * getStatus() without binding to the service.
     */
    private static final String STATUS_FILE_NAME = "com.solvivel.marathigane.Audioplayer_1605563008_80cc6b8e19.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Static, so the current playlist outlives each service instance. IntentService stops itself
     * once its queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;
    /**
     * volatile because onStartCommand() and onDestroy() run on the main thread, while
     * onHandleIntent() writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    /**
     * Kept as fields so a cancel request on the main thread can reach the loader or expander the
     * worker thread is using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates an intent that starts this service to load the specified playlist file, regardless of its age.
     * Status reports will be broadcast via LocalBroadcast.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605563008_80cc6b8e19_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 skips the staleness check in loadPlaylist(), so the file loads whatever
        // its saved time.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the specified playlist into memory and returns it, or null if it is stale, missing or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;

        // Only the status is updated here; the caller is responsible for broadcasting the result.

        try {
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // The time is taken before opening, so the age is measured from the moment the
                // load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled: do nothing. Error: ERROR_LOADING.
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                    // A negative difference means the saved time lies in the future, and it counts
                    // as stale. Example: maxAgeMillis 86,400,000 and a file saved 90,000,000 ms
                    // ago gives STALE.
                    long difference = now - loader.timestamp;
                    if (maxAgeMillis > 0L && (difference < 0L || difference > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before any broadcast; currentPlaylist is only set
                        // later, in broadcastPlaylistLoaded().
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

   /**
     * Retrieves and returns the status of this service.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN when nothing has been stored yet. valueOf() needs the stored string to be an
        // exact PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(STATUS_FILE_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_KEY)) {
                String statusString = sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    public Audioplayer_1605563008_80cc6b8e19_PlaylistManager() {
        super("Audioplayer_1605563008_80cc6b8e19_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Returns here, so the error path below runs only when saving was not attempted or
                // threw.
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every change goes to SharedPreferences as well as the field, so getStatus() in other
     * components sees the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(STATUS_FILE_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows it.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status along with one or more error/warning strings/extras through a local broadcast.
     * @param filename The filename associated with this error (if any). May be null.
     * @param playlistId The ID of the playlist for which there was an error (if able to identify). May be null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the kind of error only from EXTRA_STATUS, so setStatus() must come
        // before this call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Retrieves and returns the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Initializes the service and its local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a running load (unless a save is in progress) and a running expand, then destroys this service.
     */
    @Override
    public void onDestroy() {
        // A running save is not cancelled here, while a running load or expand is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the
     * processing happens on a worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to the same IntentService, but it will
     * not hold up anything else.
     * When all requests have been handled, the IntentService stops itself, so you should not call stopSelf().
     *
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding() reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxPlaylistAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECONDS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliseconds);

                    // Checked after loading because a cancel can arrive on the main thread while
                    // loadPlaylist() runs. A result loaded in the meantime is then dropped and
                    // CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                            broadcastPlaylistNotLoaded(filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expand the current playlist.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = currentPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // An absent extra yields 0, and getStringArray() throws
                    // Resources.NotFoundException for id 0, so callers must supply all four ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; otherwise the intent's flag decides.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    if (!cancelled) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // Retrieve the file/title/description/track type string arrays from the resources.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Set basic info in expander.
                                expander.name = currentPlaylist.name;
                                expander.description = currentPlaylist.description;
                                expander.author = currentPlaylist.author;
                                expander.artwork = currentPlaylist.artwork;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }

                    // Checked even after the build has finished, since onStartCommand() can cancel
                    // the expander from the main thread at any point.
                    if (expander != null && expander.isCancelled()) {
                        // Don't switch playlists if the expand was cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // Switch to the new playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                            broadcastPlaylistExpanded(expandedPlaylist);
                        // Saving runs after the expanded playlist has been broadcast and made
                        // current. savePlaylist() may still move the status to ERROR_SAVING
                        // afterwards.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Makes the expanded playlist the current one and broadcasts it.
     * @param expandedPlaylist The expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Assigned before the intent is handed on, so anything calling getCurrentPlaylist() gets
        // the expanded playlist.
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the loaded playlist the current one and broadcasts it.
     * @param playlist The loaded playlist.
     * @param filename The file the playlist was loaded from.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Make this the current playlist first before sending the new one.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries whatever status loadPlaylist() left, such as STALE or NOT_FOUND, so receivers
        // can tell why nothing loaded.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles cancellation requests as soon as they arrive, before they are queued: cancels the running
     * load/save and expand, then stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here because queued intents wait behind the running one. The flags set here
            // are read by the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed on, so it is also queued and reaches onHandleIntent(),
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
