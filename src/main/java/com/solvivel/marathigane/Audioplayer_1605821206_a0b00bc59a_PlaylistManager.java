/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the last loaded one plus
 * string-array resources named in the intent, and SAVE writes the last loaded playlist to a file.
 * Each step records a PlaylistStatus in a field and in private SharedPreferences, where other
 * components read it through the static readStatus helpers. Outcomes go out as local broadcasts,
 * and the loaded or expanded playlist is kept in a static field that EXPAND and SAVE use as their
 * source. A CANCEL intent acts at once in onStartCommand by flagging the running loader or
 * expander, which the worker then checks.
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

public class Audioplayer_1605821206_a0b00bc59a_PlaylistManager extends IntentService{

    /**
     * Public so receivers can register for these actions; every broadcast action shares this
     * prefix.
     */
    public static final String INTENT_ACTION_BROADCAST = getActionPrefix() + "broadcast";
    public static final String ACTION_LOADED = INTENT_ACTION_BROADCAST + ".PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = INTENT_ACTION_BROADCAST + ".PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED = INTENT_ACTION_BROADCAST + ".PLAYLIST_EXPANDED";
    public static final String ACTION_SAVED = INTENT_ACTION_BROADCAST + ".PLAYLIST_SAVED";
    public static final String ACTION_ERROR = INTENT_ACTION_BROADCAST + ".ERROR";

    /**
     * Extras on outgoing broadcasts: the id of the loaded or expanded playlist, and the name of
     * the status behind an error or failed load.
     */
    private static final String EXTRA_PLAYLIST_ID = getExtraPrefix() + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = getExtraPrefix() + "STATUS";

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel; savePlaylist also reuses playlistLoader for writing.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; the error and not-loaded broadcasts copy its
     * name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL intent and never cleared, so every later LOAD handled by this instance
     * reports CANCELLED_LOADING and every later EXPAND stops before building.
     */
    private volatile boolean cancelled;

    public Audioplayer_1605821206_a0b00bc59a_PlaylistManager() {
        super("Audioplayer_1605821206_a0b00bc59a_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // Set here rather than in the constructor because the service's context is only attached
        // once onCreate runs.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is writing a file and is left to finish; otherwise a
        // pending or running load is marked cancelled.
        if((status != PlaylistStatus.SAVING) && (playlistLoader != null)){
            if(playlistLoader.isRunning() || playlistLoader.isPending()){
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(expander != null){
            if(expander.isRunning() || expander.isPending()){
                expander.cancel();
            }
        }
        super.onDestroy();
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent or an unknown action does nothing.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                //Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // For a null name the error broadcast carries no filename extra, since
                // sendErrorBroadcast skips nulls.
                if((file == null) || "".equals(file)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(file, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(file, maxAgeMillis);

                //No "load" broadcast is sent once loading or expanding has been cancelled.
                if(cancelled || (((playlistLoader != null) && (playlistLoader.isCancelled())) || ((expander != null) && (expander.isCancelled())))) {
                    // Checked before the result, so a load flagged as cancelled after it finished
                    // still reports CANCELLED_LOADING and the static playlist is not replaced.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(file, null);
                }
                else if(playlist != null){
                    // Status is already FRESH from loadPlaylist; the broadcast also stores the
                    // playlist as the loaded one.
                    sendLoadedBroadcast(playlist, file);
                    return;
                }
                else{
                    // EXTRA_STATUS carries the status loadPlaylist left, such as STALE, NOT_FOUND
                    // or ERROR_LOADING.
                    sendNotLoadedBroadcast(file, null);
                }
			}
			else if(ACTION_EXPAND.equals(action)){
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist last stored by a load, an expand or
                // setLoadedPlaylist; without one it fails with ERROR_EXPANDING.
                final Playlist sourcePlaylist = getLoadedPlaylist();
                if(sourcePlaylist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Taken before expanding so the error broadcasts below name the source playlist.
                final String sourcePlaylistId = sourcePlaylist.id;
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename also passes the empty-string test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveNewPlaylist = ((!"".equals(file)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                final Playlist targetPlaylist = expandPlaylist(sourcePlaylist, intent);
                //No "expand" broadcast is sent once expanding has been cancelled.
                if((expander != null) && (expander.isCancelled())){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
                else if(targetPlaylist != null){
                    // The service is told first, then the broadcast stores the new playlist, and
                    // only then is it saved, so a save failure leaves the expansion in place.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(targetPlaylist);
                    sendExpandedBroadcast(targetPlaylist);
                    if(saveNewPlaylist){
                        savePlaylist(targetPlaylist, file);
                    }
                }
                else if(!cancelled){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, sourcePlaylistId);
                }
            }
            else if(ACTION_SAVE.equals(action)){
                setStatus(PlaylistStatus.SAVING);
                final String file = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getLoadedPlaylist();
                // A null loaded playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(playlist, file);
            }
            else if(ACTION_CANCEL.equals(action)) {
                //NOTE: Nothing to do here, cancelling is handled in onStartCommand()
            }
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Runs on the main thread for each start request, ahead of the queue, so a CANCEL takes
        // effect while an earlier intent is still being handled.
        if(intent != null){
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)){
                //Cancel any running load or expansion
                cancelled = true;
                if(playlistLoader != null){
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                // Stopping leads to onDestroy, whose checks repeat this cancellation for any work
                // still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued here and reaches the empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the read succeeds and passes the age check; otherwise returns
     * null with the status set to STALE, NOT_FOUND or ERROR_LOADING, or left unchanged by a
     * cancel.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillis){
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        // Local copy that shadows the field. It is set by the catch blocks and by a loader that
        // failed without an exception; a cancel leaves the status unchanged.
        PlaylistStatus status = null;
        if(playlistLoader != null){
            try{
                // Captured before the read so the time spent loading does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this,file);
                final boolean error = ((playlistLoader.isCancelled()) || (playlistLoader.hasFailed()));
                if(!error){
                    final long tstamp = playlistLoader.timestamp;
                    final long age = (now - tstamp);
                    // Example with maxAgeMillis 86,400,000 (one day): a timestamp 90,000,000 ms
                    // old is stale, one 3,600,000 ms old is fresh, and a future timestamp gives a
                    // negative age and is stale too. A maxAgeMillis of 0 or less accepts any age.
                    final boolean isStale = ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)));
                    if(isStale){
                        setStatus(PlaylistStatus.STALE);
                    }
                    else{
                        result = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The service hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if(playlistLoader.hasFailed()){
                    status = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch(FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            // Only failures recorded in the local variable are written; success and staleness
            // already set the field.
            if(status != null){
                setStatus(status);
            }
        }
        return result;
    }

	/**
	 * Success sends the saved broadcast and returns early; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast with the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String file){
        PlaylistStatus status = null;
        if((playlist != null) && (file != null)){
            if(!"".equals(file)) {
                setStatus(PlaylistStatus.SAVING);
                // Replaces the field, so onDestroy leaves this loader running while status is
                // SAVING.
                playlistLoader = new Playlist.PlaylistLoader(playlist);
                if(playlistLoader != null){
                    try{
                        playlistLoader.save(this, file);
                        setStatus(PlaylistStatus.SAVED);
                        sendSavedBroadcast(file);
                        return;
                    }
                    catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        status = PlaylistStatus.ERROR_SAVING;
        setStatus(status);
        sendErrorBroadcast(file, null);
	}
	
	private Playlist expandPlaylist(Playlist sourcePlaylist, Intent intent){
        Playlist result = null;
        // Each resource id is 0 when its extra is absent.
        final int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        // Checked before any work; the broadcast sent here is why onHandleIntent skips its own
        // error when cancelled is set.
        if(cancelled){
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            sendErrorBroadcast(null, sourcePlaylist.id);
        }
        else if(sourcePlaylist != null) {
            final Resources resources = getResources();
            if(resources != null){
                // Assigned to the field before expanding so a CANCEL on the main thread can reach
                // it mid-expansion.
                expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                if(expander != null){
                    final String[] filesArray = resources.getStringArray(filesArrayId);
                    final String[] titlesArray = resources.getStringArray(titlesArrayId);
                    final String[] descriptionsArray = resources.getStringArray(descriptionsArrayId);
                    final String[] trackTypesArray = resources.getStringArray(trackTypesArrayId);
                    // Metadata comes from the source playlist; only the tracks come from the
                    // resource arrays.
                    expander.description = sourcePlaylist.description;
                    expander.genre = sourcePlaylist.genre;
                    expander.author = sourcePlaylist.author;
                    expander.artwork = sourcePlaylist.artwork;
                    result = expander.expand(filesArray, titlesArray,
                            descriptionsArray, trackTypesArray).build();
                }
            }
        }
        return result;
    }

    /**
     * Every status change goes through here so the field and the stored copy match.
     */
    private void setStatus(PlaylistStatus status){
        this.status = status;
        saveStatus(STATUS, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sharedPreferences != null){
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null){
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending so a receiver calling getLoadedPlaylist gets this playlist.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendNotLoadedBroadcast(String filename, String playlistId){
        final Intent intent = new Intent();
        intent.setAction(ACTION_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist){
        final Intent intent = new Intent();
        intent.setAction(ACTION_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId){
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id extras are added only when non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix(){
        return "com.solvivel.marathigane.Audioplayer_1605821206_a0b00bc59a.PlaylistManager.";
    }

    private static String getExtraPrefix(){
        return "com.solvivel.marathigane.PlaylistManager.extra.";
    }

	static Intent createLoadIntent(Context context, String filename){
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1605821206_a0b00bc59a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        //A max age of 0 disables the staleness check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Process-wide: set by the loaded and expanded broadcasts or setLoadedPlaylist, read as the
     * source by EXPAND and SAVE, and null until one of these runs.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist){
        loadedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise the name last saved by
     * setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(sharedPreferences != null){
            if(sharedPreferences.contains(STATUS)) {
                status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context){
        final PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as saving.
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Preferences file shared by saveStatus and readStatus.
     */
    private static final String PREFS_NAME = "com.solvivel.marathigane.Audioplayer_1605821206_a0b00bc59a.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String EXTRA_FILENAME = getExtraPrefix() + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = getExtraPrefix() + "MAX_AGE_MILLISECS";
	
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = getExtraPrefix() + "SAVE_AFTER_EXPANDING";
	
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Key of the status entry in the preferences file.
     */
    private static final String STATUS = "STATUS";
}
