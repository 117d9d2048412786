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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * status change is stored in SharedPreferences so callers can poll it, and results go out as local
 * broadcasts. Cancel requests are handled in onStartCommand, not in the queue.
 */
public class Audioplayer_1614202696_4b3a353455_PlaylistManager extends IntentService
{
    // IntentService can perform, e.g. ACTION_LOAD.
    public static final String ACTION_LOAD = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.action.LOAD";
    public static final String EXTRA_FILENAME = "com.solvivel.marathigane.PlaylistManager.extra.FILENAME";
    /**
     * Long value. Zero or a negative value turns the age check off. If the extra is missing, the
     * limit is 24 hours.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.solvivel.marathigane.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // IntentService can perform, e.g. ACTION_EXPAND.
    public static final String ACTION_EXPAND = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.action.EXPAND";
    /**
     * The four resource ids are read with getStringArray. A missing extra gives id 0.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.solvivel.marathigane.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Honoured only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.solvivel.marathigane.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // IntentService can perform, e.g. ACTION_SAVE.
    public static final String ACTION_SAVE = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.action.SAVE";

    // IntentService can perform, e.g. ACTION_CANCEL.
    public static final String ACTION_CANCEL = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.action.CANCEL";

    // Broadcast Actions that this Service sends.
	public static final String BROADCAST_PLAYLIST_LOADED = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS as left by the load, plus EXTRA_FILENAME.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Always carries EXTRA_STATUS. EXTRA_FILENAME and EXTRA_PLAYLIST_ID are added only when they
	 * are non-null.
	 */
	public static final String BROADCAST_ERROR = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.broadcast.ERROR";

	// Broadcast Action details
	public static final String EXTRA_PLAYLIST_ID = "com.solvivel.marathigane.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.solvivel.marathigane.PlaylistManager.extra.STATUS";

	// LocalBroadcastManager instance
	private LocalBroadcastManager broadcastManager;

	/**
	 * readStatus and saveStatus must open the same file, or callers read a stale status.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance and callers in the same process can read
     * it. Only the worker thread replaces it.
     */
    private static Playlist currentPlaylist=null;
    /**
     * Volatile, because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * reads these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audioplayer_1614202696_4b3a353455_PlaylistManager()
    {
        // Names the worker thread.
        super("Audioplayer_1614202696_4b3a353455_PlaylistManager");
    }

    /**
     * Creates, and returns, a new Intent that asks the PlaylistManager to load "filename".
     * Callers should listen for the PlaylistManager's broadcasts to learn the load status,
     * and any errors.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Create an Intent to load a Playlist from the named file.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614202696_4b3a353455_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Set EXTRA_MAX_AGE_MILLISECS to 0 to always load the Playlist
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
				
		return (intent);
    }

    /**
     * Returns the current status of the PlaylistManager's actions, which is shared between the
     * PlaylistManager's instance(s) and its callers, e.g. Activities and Fragments, by means
     * of the PlaylistManager's SharedPreferences instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Open the Shared Preferences file for this application.
        SharedPreferences sharedPreferences;
        sharedPreferences = context.getSharedPreferences
                (SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null)
        {
            if (sharedPreferences.contains(PREFERENCE_STATUS))
            {
                String statusName = sharedPreferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name no longer matches a
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return (status);
    }

    /**
     * Returns {true} if the PlaylistManager is expanding its current Playlist.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns {true} if the PlaylistManager is loading or expanding its current Playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.LOADING) ||
                 (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * Returns {true} if the PlaylistManager is saving or expanding its current Playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ( (status == PlaylistStatus.SAVING) ||
                 (status == PlaylistStatus.EXPANDING) );
    }

    /**
     * Returns the prefix shared by this class's action and broadcast names.
     */
    public static String getActionPrefix()
    {
        // Every ACTION_ and BROADCAST_ name starts with this string, so the two must change
        // together.
        return "com.solvivel.marathigane.Audioplayer_1614202696_4b3a353455.PlaylistManager.";
    }

    /**
     * Returns the current Playlist, or {@code null} if no Playlist is current.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Sets {@code playlist} as the current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
    	super.onCreate();
    	
        // Create an instance of the LocalBroadcastManager, used to send this service's broadcasts.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * A loader in use for a save is left running while the status is SAVING, so the write is not
     * cut short. An expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy()
    {
    	// Cancel any in progress Playlist loading, or expanding.
		if( (this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
            (this.loader.isPending() || this.loader.isRunning()) )
		{
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( (this.expander != null) && (this.expander.isPending() || this.expander.isRunning()) )
		{
			expander.cancel();
		}
    	
    	super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
        	Playlist newPlaylist;
        	String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
            	// Set before the filename check, so a rejected request still replaces the previous
            	// status.
            	this.setStatus(PlaylistStatus.LOADING);
            	
            	// Load a Playlist from the Filename that's been specified as an Intent "extra".
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The maximum age defaults to 24 hours.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);

                // A missing or empty filename is refused. With a null filename the error broadcast
                // has no EXTRA_FILENAME.
                if( (filename == null) || "".equals(filename) )
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }

                // loadPlaylist sets STALE, FRESH, NOT_FOUND or ERROR_LOADING itself.
                newPlaylist = this.loadPlaylist(filename, maxAgeMilliSecs);

                // If the PlaylistManager, the loading or the expanding has been cancelled,
                // then report the cancellation and return.
                if( this.cancelled ||
                    ( (this.loader != null) && this.loader.isCancelled()) ||
                    ( (this.expander != null) && this.expander.isCancelled()) )
                {
                    // Checked after the load returns, so a cancel during the load drops even a
                    // playlist that loaded. An expander cancelled earlier in this instance also
                    // counts.
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                
                if (newPlaylist != null)
                {
                	// The Playlist has been loaded, so broadcast that it has been loaded.
                	if (newPlaylist != null)
                	{
                		// Create an Intent to send it to the parent Activity, if that activity is listening.
                		Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set as the current Playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        // Sent after currentPlaylist is replaced, so a receiver calling
                        // getCurrentPlaylist() gets the new one.
                        broadcastManager.sendBroadcast(broadcastIntent);
                	}
                }
                else
                {
                    // Create an Intent to send to the parent Activity, if that activity is listening,
                    // that the Playlist was not loaded successfully.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	
            	// If there's no current Playlist in memory, then the current Playlist wasn't loaded,
                // or was unloaded.
                final Playlist inputPlaylist = currentPlaylist;
                String originalPlaylistId = null;
                // Expanding needs a current playlist. Without one the error broadcast carries
                // neither filename nor id.
                if (inputPlaylist != null)
                {
                    originalPlaylistId = inputPlaylist.id;
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                    return;
                }
            	
            	// Expand the Playlist with the resources that have been specified as Intent "extras".
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check. savePlaylist then rejects it with
                // ERROR_SAVING.
                Boolean saveAfterExpanding = (!"".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                Resources resources = null;
                if (!this.cancelled)
                {
                    resources = this.getResources();
                }
                else
                {
                    // The expansion has been cancelled before it started.
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                    return;
                }

                newPlaylist = null;
                if (resources != null)
                {
                    this.expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                            inputPlaylist.name);

                    // Expand the current Playlist with the track arrays from the resources.
                    if (this.expander != null)
                    {
                        // getStringArray throws Resources.NotFoundException for id 0, which is
                        // what a missing extra gives.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the input's play order, repeat mode, current
                        // track and shuffle state.
                        this.expander.playOrder = inputPlaylist.playOrder;
                        this.expander.repeatMode = inputPlaylist.repeatMode;
                        this.expander.currentTrack = inputPlaylist.currentTrack;
                        this.expander.shuffled = inputPlaylist.shuffled;
                        // The four arrays are passed to expand as files, titles, descriptions and
                        // track types, in that order.
                        newPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }

                // Checked before the result is published, so a cancelled expansion never replaces
                // currentPlaylist.
                if ( (this.expander != null) && this.expander.isCancelled() )
                {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                    return;
                }

                // If the Playlist was expanded without error, create an Intent to send to the parent
                // Activity, if that activity is listening, that the Playlist has been expanded.
                if (newPlaylist != null)
                {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);

                    if (newPlaylist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set as the current Playlist.
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs inline on this thread. The status moves EXPANDED, SAVING, then
                    // SAVED or ERROR_SAVING, and its broadcast follows the expanded one.
                    if (saveAfterExpanding)
                    {
                        this.savePlaylist(newPlaylist, filename);
                    }
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, originalPlaylistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
            	this.setStatus(PlaylistStatus.SAVING);
            	
                // Save the current Playlist to the file named in the Intent.
                final Playlist inputPlaylist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                 // A null current playlist or a null or empty filename ends in ERROR_SAVING and an
                 // error broadcast.
                 savePlaylist(inputPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Returns null if the file is missing, unreadable, stale, cancelled or failed. Only
     * cancellation leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist newPlaylist = null;

        // Stored in the field before loading starts, so onStartCommand and onDestroy can cancel
        // it.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null)
        {
            return (null);
        }

        try
        {
            // Read before the load, so the time spent reading the file does not count toward the
            // age.
            final long nowMilliSecs = System.currentTimeMillis();
            this.loader.load(this, filename);

            // Only use the loaded data if the loader was neither cancelled nor failed.
            if( !this.loader.isCancelled() && !this.loader.hasFailed() )
            {
                long playlistAgeMilliSecs = nowMilliSecs;
                // Example: now 1,000,000 and saved at 400,000 gives an age of 600,000 ms, inside a
                // 24-hour limit of 86,400,000. A negative age, from a saved time in the future, is
                // also rejected while a limit is set.
                playlistAgeMilliSecs -= this.loader.timestamp;

                // Reject a Playlist older than "maxAgeMilliSecs", if a maximum age is set.
                if( (maxAgeMilliSecs > 0) &&
                    ( (playlistAgeMilliSecs < 0) || (playlistAgeMilliSecs > maxAgeMilliSecs) ) )
                {
                    this.setStatus(PlaylistStatus.STALE);
                    return (null);
                }

                // Create the Playlist, and hand it to the AudioService.
                newPlaylist = this.loader.toPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                // Called before onHandleIntent makes the new playlist current.
                AudioService.onPlaylistLoaded(newPlaylist);
            }
            else if( this.loader.hasFailed() )
            {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Handle the FileNotFoundException specially, which is thrown if the Playlist file
        // doesn't exist yet.
        catch(FileNotFoundException e)
        {
            // FileNotFoundException is an IOException, so it must be caught first. NOT_FOUND
            // separates a missing file from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
            return (null);
        }
        catch (IOException ioe)
        {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return (null);
        }

        return (newPlaylist);
    }

    /**
     * Writes nothing for a null playlist or a null or empty filename, and reports ERROR_SAVING
     * instead.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        boolean playlistSaved = false;
        if( (playlist != null) && (filename != null) && ( (!"".equals(filename))) )
        {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. onDestroy leaves it alone while the status is SAVING, but
            // a cancel request still marks it cancelled.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
            {
                return;
            }

            try
            {
                this.loader.save(this, filename);
                playlistSaved = true;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                playlistSaved = false;
            }
        }

        if (playlistSaved)
        {
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastPlaylistSaved(filename);
        }
        else
        {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status of the PlaylistManager. This status is saved to the shared
     * preferences, so that it is shared with the PlaylistManager's callers.
     * @param status The current status.
     */
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError reads this.status, so setStatus must come
        // before broadcastError.
        this.status = status;

        this.saveStatus(PREFERENCE_STATUS, status);
    }

    /**
     * Broadcasts, to the main Audioplayer Activity, that the new Playlist has been saved.
     * @param filename The Playlist filename.
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Stores the given PlaylistManager status under "key" in the Shared Preferences, for use
     * by PlaylistManager callers.
     */
    private void saveStatus(String key, PlaylistStatus status)
    {
        // Open the Shared Preferences file for this application.
        SharedPreferences sharedPreferences;
        sharedPreferences = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null)
        {
            return;
        }
        // Create a Shared Preferences file editor, and commit this status synchronously.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (editor == null)
        {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before any
        // broadcast that follows.
        editor.commit();
    }

    /**
     * Broadcasts, to the main Audioplayer Activity, that there's been an error, during:
     * Loading/not loading a Playlist,
     * Expanding a Playlist,
     * Saving a Playlist.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Runs on the main thread, even while onHandleIntent is busy, so a cancel takes effect at
     * once. The cancel intent is still queued by super and does nothing when it is handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The cancel action is handled here, so that it isn't queued behind the running work.
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // Never cleared in this instance, so later requests handled by it are treated as
                // cancelled.
                this.cancelled = true;
                // Cancel any in progress Playlist loading, or expanding.
                if (this.loader != null)
                {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null)
                {
                    this.expander.cancel();
                }
                stopSelf();
            }
        }

        return (super.onStartCommand(intent, flags, startId));
    }
}
