/*
 * Runs playlist loading, expanding and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. Callers send
 * intents, which onHandleIntent dispatches on the action; createLoadIntent builds the load intent.
 * Load and expand replace the single static currentPlaylist, and save writes it out. Each step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can query progress through the static readStatus helpers. Cancellation arrives through
 * onStartCommand on the main thread and reaches the worker through volatile flags on the service,
 * the loader and the expander.
 */
package com.solvivel.marathigane;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605580037_6912a68107_PlaylistManager extends IntentService {
    /**
     * The name passed to IntentService names its worker thread, on which every onHandleIntent call
     * runs in turn.
     */
    public Audioplayer_1605580037_6912a68107_PlaylistManager() {
        super("Audioplayer_1605580037_6912a68107_PlaylistManager");
    }

    /**
     * Static, so the playlist outlives each service instance and is shared with setCurrentPlaylist
     * and getCurrentPlaylist. A successful load or expansion replaces it, and the save action
     * reads it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     * Once set, it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value given to setStatus. Broadcasts read it to report the outcome of a
     * request.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Replaced by each load and by each save. onDestroy and onStartCommand act on whichever loader
     * is current.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set only by the expand action, just before expansion starts, so a cancel can reach it while
     * it runs.
     */
    private volatile Playlist.PlaylistExpander expander;

    public static String getActionPrefix() {
        return "com.solvivel.marathigane.Audioplayer_1605580037_6912a68107.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();

    private static final String PREFS_NAME =
            "com.solvivel.marathigane.Audioplayer_1605580037_6912a68107.PlaylistManager";

    /**
     * Service actions share their prefix with the broadcast actions below, which use a
     * "broadcast." segment in place of "action.".
     */
    private static final String ACTION_LOAD = ACTION_PREFIX +
            "action.LOAD";

    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use a shorter prefix than the actions. Outgoing broadcasts reuse the same keys,
     * so receivers read filename, playlist id and status under these names.
     */
    private static final String
            EXTRA_FILENAME_KEY = "com.solvivel.marathigane.PlaylistManager" +
            ".extra.FILENAME";

    private static final String EXTRA_MAX_AGE_MILLISECS_KEY =
            "com.solvivel.marathigane.PlaylistManager" +
                    ".extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID_KEY =
            "com.solvivel.marathigane.PlaylistManager" + ".extra.FILES_RES_ID";

    private static final String EXTRA_TITLES_RES_ID_KEY =
            "com.solvivel.marathigane.PlaylistManager" + ".extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID_KEY =
            "com.solvivel.marathigane.PlaylistManager" +
                    ".extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID_KEY =
            "com.solvivel.marathigane.PlaylistManager" +
                    ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER_EXPANDING_KEY =
            "com.solvivel.marathigane.PlaylistManager" + ".extra" +
                    ".SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS_KEY =
            "com.solvivel.marathigane.PlaylistManager" + ".extra.STATUS";

    private static final String EXTRA_PLAYLIST_ID_KEY =
            "com.solvivel.marathigane.PlaylistManager" +
                    ".extra.PLAYLIST_ID";

    private static final String ACTION_BROADCASTS_PREFIX = getActionPrefix();

    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_BROADCASTS_PREFIX + "broadcast" +
                    ".PLAYLIST_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_BROADCASTS_PREFIX + "broadcast" + ".PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_BROADCASTS_PREFIX + "broadcast" +
                    ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_BROADCASTS_PREFIX + "broadcast" +
                    ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_ERROR = ACTION_BROADCASTS_PREFIX +
            "broadcast" + ".ERROR";


    /**
     * A single preference key, so only the most recent status is kept.
     */
    private static final String STATUS_PREF_KEY = "STATUS";


    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so this load accepts a playlist
     * of any age. A load intent without this extra defaults to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1605580037_6912a68107_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS_KEY, 0L);
        return intent;

    }

    /**
     * Updates the field before persisting, so a broadcast sent right after carries the same value
     * that was stored.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_PREF_KEY, status);
    }

    private void saveStatus(String statusPrefKey, PlaylistStatus
            status) {
        final SharedPreferences sharedPreferences = getSharedPreferences
                (PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(statusPrefKey, status.name());
                // commit writes synchronously, so a readStatus call from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored name back
     * to its enum constant.
     */
    static PlaylistStatus readStatus(ContextWrapper
                                             contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences
                        (PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains(STATUS_PREF_KEY)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString
                        (STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, and intents are only handled after onCreate
        // has run.
        broadcastManager = LocalBroadcastManager.getInstance
                (this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader wraps the playlist being written, so it is not marked
        // cancelled. A running or pending expansion is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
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
                final String filename = intent.getStringExtra
                        (EXTRA_FILENAME_KEY);
                // Falls back to one day when the extra is absent. createLoadIntent always sets it
                // to 0.
                final long maxAgeMillisecs = intent.getLongExtra
                        (EXTRA_MAX_AGE_MILLISECS_KEY, AlarmManager
                                .INTERVAL_DAY);
                // Covers a null or empty name. The error broadcast then has no filename extra when
                // the name is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename,
                            maxAgeMillisecs);
                    // Checked after the load returns, so a cancel that arrived during loading wins
                    // over any result. An expander cancelled by an earlier request also counts.
                    if (cancelled ||
                            (loader != null && loader.isCancelled()) || (expander != null &&
                            expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID_KEY, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {
                        // Reached when loadPlaylist returned null without a cancel. The status
                        // extra then holds what loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell these apart.
                        final Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        outIntent.putExtra(EXTRA_STATUS_KEY, status.name());
                        outIntent.putExtra(EXTRA_FILENAME_KEY, filename);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on currentPlaylist, so a load or setCurrentPlaylist must have
                // put a playlist there first.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    // Kept so error broadcasts can name the original playlist. currentPlaylist is
                    // replaced only on success.
                    final String unexpandedPlaylistId = playlist.id;
                    Playlist expandedPlaylist;
                    // Each id must name a string-array resource. A missing extra yields 0.
                    final int filesResId = intent.getIntExtra
                            (EXTRA_FILES_RES_ID_KEY, 0);
                    final int titlesResId = intent.getIntExtra
                            (EXTRA_TITLES_RES_ID_KEY, 0);
                    final int descriptionsResId = intent.getIntExtra
                            (EXTRA_DESCRIPTIONS_RES_ID_KEY, 0);
                    final int trackTypesResId = intent.getIntExtra
                            (EXTRA_TRACK_TYPES_RES_ID_KEY, 0);
                    final String filename = intent.getStringExtra
                            (EXTRA_FILENAME_KEY);
                    // Saving needs both the flag and a non-empty name. For example, a null
                    // filename with the flag true passes here, and savePlaylist then sets
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                            !"".equals(filename) && intent
                            .getBooleanExtra
                                    (EXTRA_SAVE_AFTER_EXPANDING_KEY, false);
                    // A cancel received before expansion starts returns at once without creating
                    // an expander, but the status and error broadcast still go out.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        expandedPlaylist = null;
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Stored in the field before expanding, so onStartCommand or onDestroy
                            // can cancel it while it runs.
                            expander = new Playlist.PlaylistExpander
                                    (playlist.id, playlist.name);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                final String[] files = resources
                                        .getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);
                                // Takes a local copy because other threads may touch the field.
                                // Only the author, category, description and artwork of the old
                                // playlist are carried over; everything else comes from the four
                                // resource arrays.
                                final Playlist.PlaylistExpander currentExpander = expander;
                                currentExpander.author = playlist.author;
                                currentExpander.category = playlist.category;
                                currentExpander.description = playlist.description;
                                currentExpander.artwork = playlist.artwork;
                                expandedPlaylist = currentExpander
                                        .expand(files, titles,
                                                descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation takes priority: even if build returned a playlist, it is
                    // dropped and CANCELLED_EXPANDING is reported.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out. currentPlaylist is
                        // replaced only here, so a failed or cancelled expansion leaves the loaded
                        // playlist in place.
                        AudioService.onPlaylistExpanded
                                (expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            outIntent.putExtra(EXTRA_PLAYLIST_ID_KEY,
                                    expandedPlaylist.id);

                            broadcastManager.sendBroadcast(outIntent);
                        }
                        // Saving runs on the same worker thread and moves status on to SAVING,
                        // then SAVED or ERROR_SAVING, overwriting EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                } else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is handled, for example
                // the result of an expansion queued before it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(EXTRA_FILENAME_KEY));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives. onHandleIntent would only see
            // it after all the queued work ahead of it, which is why cancelling happens here.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests the service stop, which leads to onDestroy. The intent is still handed
                // to super below, which queues it for onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is fresh
     * enough. Every other outcome returns null, with the reason left in status.
     */
    private Playlist loadPlaylist(final String filename, final long
            maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the age is measured from when the load started.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // If the loader was cancelled, null is returned and status stays LOADING; an
                // error reported without throwing sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long ageMillisecs = now - loader.timestamp;
                    // With maxAgeMillisecs 86,400,000 and a timestamp two days ago, the age is
                    // 172,800,000, so the result is STALE and null. A timestamp later than now
                    // gives a negative age, which is also STALE. With a max age of 0 the test is
                    // skipped.
                    if (maxAgeMillisecs > 0L && (ageMillisecs < 0L ||
                            ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, so receivers can tell it apart from read
                // errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * These helpers read the persisted status rather than the field, so any component can call
     * them without a service instance.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper
                                                contextWrapper) {
        final PlaylistStatus status = readStatus
                (contextWrapper);
        return status == PlaylistStatus.LOADING || status ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper
                                               contextWrapper) {
        final PlaylistStatus status = readStatus
                (contextWrapper);
        return status == PlaylistStatus.SAVING || status ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * Used for every failure. The status extra tells receivers which failure occurred, and the
     * filename and id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String
            unexpandedPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS_KEY, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME_KEY, filename);
        }
        if (unexpandedPlaylistId != null) {
            intent.putExtra
                    (EXTRA_PLAYLIST_ID_KEY, unexpandedPlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Needs a playlist and a non-empty filename. It replaces the loader field with one that wraps
     * the playlist, which onDestroy leaves alone while status is SAVING.
     */
    private void savePlaylist(final Playlist playlist, final
    String filename) {
        if (playlist == null || filename == null || ""
                .equals(filename)) {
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
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The SAVED broadcast carries only the filename, not the playlist id.
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME_KEY, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Lets other code install a playlist, so a following expand or save acts on it without a load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1605580037_6912a68107_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
}
