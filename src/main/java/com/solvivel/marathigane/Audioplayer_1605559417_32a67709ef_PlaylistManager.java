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
 * IntentService runs each request one at a time on a single worker thread. A cancel request
 * reaches onStartCommand on the main thread while work is running, so every field that both
 * threads touch is volatile.
 */
public class Audioplayer_1605559417_32a67709ef_PlaylistManager extends IntentService {

    // Actions requested by the client via intents to this service.
    private static final String ACTION_LOAD = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.action.EXPAND";

    // Extras (pieces of additional data) sent in the incoming intents.
    protected static final String EXTRA_FILENAME = "com.solvivel.marathigane.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.marathigane.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = "com.solvivel.marathigane.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.marathigane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_FILES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_STATUS = "com.solvivel.marathigane.PlaylistManager.extra.STATUS";

    // Signals sent out by broadcast to all clients (if they care).
    public static final String BROADCAST_LOADED = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_SAVED = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EXPANDED = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ERROR = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager.broadcast.ERROR";

    // Name of the Preferences file in which the status is stored.
    private static final String PREFS_NAME = "com.solvivel.marathigane.Audioplayer_1605559417_32a67709ef.PlaylistManager";

    // Local Broadcaster.
    private LocalBroadcastManager broadcaster;

    // Load/Save/Expand status, stored in Preferences and returned via error broadcasts.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The currently loaded playlist.
    private static Playlist currentPlaylist;

    // Loader (and saver) used to do the heavy lifting for us. Keep an instance so that we can cancel it from another thread.
    private volatile Playlist.PlaylistLoader loader;

    // Expander used to expand playlists. Keep an instance so that we can cancel it from another thread.
    private volatile Playlist.PlaylistExpander expander;

    // Flag to keep track of whether the Playlist Manager has been cancelled.
    private volatile boolean cancelled;


    public Audioplayer_1605559417_32a67709ef_PlaylistManager() {
        super("Audioplayer_1605559417_32a67709ef_PlaylistManager");
    }


    // Static method to create an intent that can be used to start this service.
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605559417_32a67709ef_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max. age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent falls back to the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Get a reference to the LocalBroadcast Manager.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // If the loader is still running and we are not saving, attempt to cancel it.
        // Only check it if work had actually been started.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The loader is cancelled by writing its state directly. This is skipped while SAVING,
            // so a save is left to finish.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // If the expander is running, cancel it.
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }


    // Static method to read the current status for the Playlist Manager (stored in Preferences).
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }


    // Save the current status for the Playlist Manager (in Preferences).
    private void putStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit() writes synchronously, so the new status is stored before the next step
                // runs and other components reading it see it at once.
                editor.commit();
            }
        }
    }


    // Static method to return whether the Playlist Manager is currently loading or expanding.
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }


    // Static method to return whether the Playlist Manager is currently saving or expanding.
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }


    // Static method to return whether the Playlist Manager is currently expanding
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }


    public static String getPrefsName() {
        // The returned name ends with "." and so is not the same string as the preferences file
        // name used by readStatus and putStatus.
        return PREFS_NAME + ".";
    }


    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives any one service instance for as long as the process
        // lives.
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1605559417_32a67709ef_PlaylistManager.currentPlaylist = currentPlaylist;
    }


    // Update the current status, and store in SharedPreferences so that other components can check it (mostly to determine whether work is in progress).
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field feeds the EXTRA_STATUS of later broadcasts. The stored copy is what the static
        // is*() checks read.
        putStatus("STATUS", status);
    }


    // Wraps the PlaylistLoader.
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Instantiate a PlaylistLoader.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;

        try {
            // Taken before loading, so the time the load takes does not add to the file's age.
            long now = System.currentTimeMillis();

            // Attempt to load from the filename provided.
            loader.load(this, filename);
            // A failed load sets ERROR_LOADING; a cancelled one returns null without a status,
            // and the caller checks the cancel flags afterwards.
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (loader.isCancelled() || loader.hasFailed())
                return playlist;
            // Check the modified date to see if the file is too old. A max. age of 0 disables the check.
            long loadedAge = now - loader.timestamp;
            // Example: with maxAge 86400000 (one day), a file modified 25 hours ago gives
            // loadedAge 90000000, which is STALE. A negative age (modified in the future) is also
            // STALE.
            if (maxAgeInMillisecs > 0L && (loadedAge < 0L || loadedAge > maxAgeInMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Just load the playlist as-is, and leave it for the UI to expand.
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before the LOADED broadcast goes out.
            AudioService.onPlaylistLoaded(playlist);
        }
        catch (FileNotFoundException e) {
            // Must stay ahead of the IOException catch, since FileNotFoundException is a subclass
            // of it.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    private void savePlaylist(Playlist playlist, String filename) {
        // A null filename is passed on as-is, and broadcastError then leaves out the filename
        // extra.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // Instantiate a PlaylistLoader for the playlist and let it write the file.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);

        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();

        // Receive and act on request to load the playlist. Send a broadcast back with either the loaded playlist, or with a "not loaded" signal.
        if (ACTION_LOAD.equals(action)) {
            // Set first, so isLoading() reports true even while the extras are still being
            // checked.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default max. age is one day.
            final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            // If there's no filename, or an empty filename, fail/broadcast before doing anything else.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Else, attempt to load the playlist.
            Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

            // If the loader or expander has been cancelled by this or another thread, set status and get out.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // If no playlist was loaded, send back a broadcast indicating failure.
            if (playlist == null) {
                Intent notifyBroadcast = new Intent();
                notifyBroadcast.setAction(BROADCAST_NOT_LOADED);
                notifyBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason the load failed, e.g. STALE, NOT_FOUND or ERROR_LOADING.
                notifyBroadcast.putExtra(EXTRA_STATUS, status.name());
                notifyBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notifyBroadcast);
                return;
            }

            // Send a broadcast back with the ID of the playlist that was loaded.
            if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only when a load succeeds. A failed load leaves the
                // previous playlist in place.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
            }
        }

        // Expand the current playlist, pass it on to the AudioService, and broadcast that the expanded Playlist is ready.
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Get the playlist to expand from the class variable.
            Playlist playlistToExpand = currentPlaylist;

            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The ID is captured before expansion so the error broadcasts below can carry it.
            final String playlistId = playlistToExpand.id;
            // For convenience, put the source lists into local variables.
            String[] sourceFiles = null, sourceTitles = null, sourceDescriptions = null;
            String[] sourceTypes = null;

            // Fetch extras that give the resource IDs of the source arrays.
            int sourceFilesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0x0);
            int sourceTitlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0x0);
            int sourceDescriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0x0);
            int sourceTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0x0);
            final String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
            final boolean savePlaylistAfter = ! "".equals(extraFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            }
            else {
                Resources res = getResources();
                if (res != null) {
                    expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                    if (expander != null) {
                        // Load Source arrays from the resources.
                        sourceFiles = res.getStringArray(sourceFilesResID);
                        sourceTitles = res.getStringArray(sourceTitlesResID);
                        sourceDescriptions = res.getStringArray(sourceDescriptionsResID);
                        sourceTypes = res.getStringArray(sourceTypesResID);
                        // Pass over the path settings.
                        Playlist.PlaylistExpander playlistExpander = expander;
                        playlistExpander.basePath = playlistToExpand.basePath;
                        playlistExpander.downloadPath = playlistToExpand.downloadPath;
                        playlistExpander.cachePath = playlistToExpand.cachePath;
                        playlistExpander.imagePath = playlistToExpand.imagePath;
                        expandedPlaylist = playlistExpander.expand(sourceFiles, sourceTitles, sourceDescriptions, sourceTypes).build();
                    }
                }
            }
            // Checked after expand() because a cancel may arrive while expansion is running.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Replaced before saving, so a later ACTION_SAVE writes the expanded playlist too.
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);

                // Save the expanded playlist, if requested.
                if (savePlaylistAfter)
                    savePlaylist(expandedPlaylist, extraFilename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }

        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING if the playlist or filename is
            // missing.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }

        // Cancellation is handled in onStartCommand.
        else if (ACTION_CANCEL.equals(action)) {
        }

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Receive a Cancel command while the service is already running.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Cancel has to be handled here, on the main thread. If it were left to
                // onHandleIntent, it would wait in the queue until the running job finished.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Also, pass on the cancellation request to the PlaylistExpander, if it's instantiated.
                if (expander != null)
                    expander.cancel();
                // The CANCEL intent is still passed to super below and queued. onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    // Local broadcast that reports failures to other components in this app.
    private void broadcastError(String filename, String playlistID) {
        // EXTRA_STATUS holds whatever status was set just before this call.
        Intent notifyBroadcast = new Intent();
        notifyBroadcast.setAction(BROADCAST_ERROR);
        notifyBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Attach the current status to the broadcast. Also attach the filename and playlist ID, if any.
        notifyBroadcast.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers see the extra as absent rather than null.
        if (filename != null)
            notifyBroadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            notifyBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(notifyBroadcast);
    }


    // Send a broadcast indicating success!
    private void broadcastSaved(String filename) {
        Intent notifyBroadcast = new Intent();
        notifyBroadcast.setAction(BROADCAST_SAVED);
        notifyBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        notifyBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notifyBroadcast);
    }

}
