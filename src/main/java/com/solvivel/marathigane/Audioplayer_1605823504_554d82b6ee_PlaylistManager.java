/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * reports each outcome through local broadcasts, and records a PlaylistStatus in SharedPreferences
 * so other components can poll it through the static readers. A load reads a stored playlist file
 * and rejects it when it is older than a maximum age; on success the playlist becomes the static
 * current playlist. Expand and save both work on that current playlist, so a successful load, or a
 * call to setCurrentPlaylist, must come first. Cancel requests skip the queue in onStartCommand
 * and flag the running loader or expander. AudioService hears of each loaded or expanded playlist
 * before broadcast listeners do.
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

public class Audioplayer_1605823504_554d82b6ee_PlaylistManager extends IntentService {
    /**
     * Names the SharedPreferences file that holds the status, and also serves as the root of every
     * action and broadcast name, so all of them share one prefix.
     */
    private static final String PREFS_NAME =
            "com.solvivel.marathigane.Audioplayer_1605823504_554d82b6ee.PlaylistManager";

    private static final String ACTION_PREFIX = PREFS_NAME + ".";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions start with ACTION_PREFIX too, so a receiver can match both kinds with the
     * string from getActionPrefix.
     */
    private static final String BDCST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BDCST_PLAYLIST_LOADED = BDCST_PREFIX + "PLAYLIST_LOADED";
    private static final String BDCST_PLAYLIST_NOT_LOADED = BDCST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BDCST_PLAYLIST_SAVED = BDCST_PREFIX + "PLAYLIST_SAVED";
    private static final String BDCST_PLAYLIST_EXPANDED = BDCST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BDCST_ERROR = BDCST_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX = "com.solvivel.marathigane.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for this service instance, so any expand still queued behind the
     * cancel reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds whichever loader ran last, for a load or a save, so cancel and onDestroy can reach the
     * job currently in progress from another thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * In-memory copy of the last status set; every change also goes to preferences through
     * setStatus, and the broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance and can be read or replaced by other classes
     * in the process; EXPAND and SAVE take their input from here.
     */
    private static Playlist currentPlaylist;

    public Audioplayer_1605823504_554d82b6ee_PlaylistManager() {
        super("Audioplayer_1605823504_554d82b6ee_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // A cancel intent reaches this method at once on the main thread, while queued work
            // waits its turn, so this is where a running job is stopped; the intent is still
            // passed to super and queued, which is why onHandleIntent has an empty branch for it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // An in-progress save is left alone so the write can finish; only a pending or running
        // load, and a pending or running expand, are stopped here.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if (playlistStore.isPending() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so an empty or missing name moves from LOADING
                // straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent; createLoadIntent passes 0, which
                // turns the age check in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after loadPlaylist returns, because a cancelled loader leaves the
                    // status at LOADING; this turns it into CANCELLED_LOADING and reports it as an
                    // error rather than as not loaded.
                    if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        // Covers stale, missing and failed files; the broadcast carries the status
                        // loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once into a local, so a concurrent setCurrentPlaylist cannot swap the
                // source playlist partway through the expansion.
                final Playlist originalPlaylist = currentPlaylist;
                String playlistId = null;

                Playlist playlist = null;

                if (originalPlaylist != null) {
                    playlistId = originalPlaylist.id;

                    // The four IDs are passed straight to getStringArray, so the sender must
                    // supply valid array resource IDs; the default of 0 names no resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still yields true here when the save extra is set, since
                    // only the empty string is excluded; savePlaylist then turns the null name
                    // into ERROR_SAVING.
                    final boolean saveFlag = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if (originalPlaylist != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                    originalPlaylist.name);

                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Copies the metadata the expander does not take in its
                                // constructor, so the built playlist keeps the source's uri,
                                // version, display name and audio source.
                                playlistExpander.uri = originalPlaylist.uri;
                                playlistExpander.version = originalPlaylist.version;
                                playlistExpander.displayName = originalPlaylist.displayName;
                                playlistExpander.audioSource = originalPlaylist.audioSource;
                                playlist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }

                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // Status becomes EXPANDED before the broadcast, and
                        // broadcastPlaylistExpanded also replaces currentPlaylist, so a save that
                        // follows, here or from a later SAVE intent, writes the expanded playlist.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        if (saveFlag) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static current playlist is right now; if nothing has been
                // loaded or expanded it is null and the request ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BDCST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets the current playlist as a side effect before sending, so receivers that call
     * getCurrentPlaylist see the new one; a null playlist sends nothing and leaves the current one
     * unchanged.
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BDCST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();

            intent.setAction(BDCST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();

        intent.setAction(BDCST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell the failure kind apart by EXTRA_STATUS, for example CANCELLED_LOADING versus
     * ERROR_LOADING; the filename and playlist ID are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BDCST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the file loads, is not cancelled, has not failed and is fresh
     * enough; in every other case it returns null and records the reason in the status.
     */
    private Playlist loadPlaylist(String filenameSansPath, long maxAgeMillisecs) {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent reading does not count toward the file's
                // age.
                final long timeNowMillisecs = System.currentTimeMillis();

                playlistStore.load(this, filenameSansPath);

                if (!(playlistStore.isCancelled()) && !(playlistStore.hasFailed())) {
                    final long deltaMillisecs = timeNowMillisecs - playlistStore.timestamp;

                    // With the default one-day limit of 86,400,000 ms, a file stamped 90,000,000
                    // ms ago is STALE, and so is one stamped in the future, since its delta is
                    // negative; a limit of 0 or less skips the check and the file is always
                    // accepted.
                    if (!(maxAgeMillisecs <= 0) && ((deltaMillisecs < 0) || (deltaMillisecs >
                            maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistStore.hasFailed()) {
                    // A loader that was cancelled but did not fail falls through without a status
                    // change; onHandleIntent handles that case.
                    setStatus(PlaylistStatus.ERROR_LOADING);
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

    private void savePlaylist(Playlist playlist, String filenameSansPath) {
        if ((playlist == null) || (filenameSansPath == null) || ("".equals(filenameSansPath))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filenameSansPath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistStore with a saving loader, so a later cancel or onDestroy sees
            // this job, and onDestroy leaves it running while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filenameSansPath);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filenameSansPath);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filenameSansPath, null);
                }
            }
        }
    }

    /**
     * Every status change is persisted, so components that never bind to the service can read it
     * through readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously, so a readStatus call made right after a change
                // already sees the new value.
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
            String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(statusName);
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Reads the persisted status, not the in-memory one, so it reflects the most recent change
     * made by any instance of this service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Sends a max age of 0, so a load started this way accepts the stored file however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filenameSansPath) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1605823504_554d82b6ee_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filenameSansPath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
