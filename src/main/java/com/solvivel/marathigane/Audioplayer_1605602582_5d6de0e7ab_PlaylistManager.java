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
 * Runs one Intent at a time on a single worker thread. onStartCommand runs on the main thread, so
 * cancel flags set there can reach work already in progress; a queued CANCEL alone would only be
 * handled after the current work ends.
 */
public class Audioplayer_1605602582_5d6de0e7ab_PlaylistManager extends IntentService {

	/**
	 * Intent constants
	 */
	private static final String PREFIX = "com.solvivel.marathigane." + "Audioplayer_1605602582_5d6de0e7ab" + "." + "PlaylistManager.";
	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so callers must build extras
	 * with EXTRA_PREFIX, not getPrefix().
	 */
	private static final String EXTRA_PREFIX = "com.solvivel.marathigane." + "PlaylistManager.";
	
	private static final String		ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String		ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String		ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String 	ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String 	BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String 	BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String 	BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String 	BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String 	BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	
	private static final String		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String 	EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String 	EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String 	EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Status lives in SharedPreferences under this name so the static readStatus helpers can query
	 * it without a reference to the running service.
	 */
	private static final String		STATUS_FILE = "com.solvivel.marathigane." + "Audioplayer_1605602582_5d6de0e7ab" + "." + "PlaylistManager";
	private static final String		STATUS_KEY = "STATUS";
	
	// Default maximum age of a loaded Playlist file
	private static final long		MILLISECS_IN_DAY = DateUtils.DAY_IN_MILLIS;
	
	// Current State
	private static Playlist			currentPlaylist;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Support background loading/expansion of Playlists
	private volatile boolean 						cancelled;
	/**
	 * Replaced on the worker thread and cancelled from onStartCommand or onDestroy on the main
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader		loader;
	private volatile Playlist.PlaylistExpander 		expander;
	
	/* Used to send broadcast messages */
	private 						LocalBroadcastManager	broadcastManager;
	
	
	/**
	 * Creates the Service with a named worker thread.
	 */
	public Audioplayer_1605602582_5d6de0e7ab_PlaylistManager() {
		super(Audioplayer_1605602582_5d6de0e7ab_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Creates Intent to load the specified Playlist file
	 * 
	 * @param c					Context in which Intent will be used.
	 * @param filename			Playlist file name to load.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, c, Audioplayer_1605602582_5d6de0e7ab_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		
		// Don't specify maximum age
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Returns the prefix that will be used for notification Intent strings
	 * and filtering. 
	 * 
	 * @return					Prefix used for Intent notifications.
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	
	/**
	 * Loads specified file containing serialized Playlist.  If file exists but
	 * is older than maxAgeMillisecs, it is not Loaded, unless maxAgeMillisecs is
	 * not positive.
	 * 
	 * @param filename	Name of file containing serialized Playlist
	 * @param maxAgeMillisecs Load only if less than this many millisecs old
	 * @return 			Loaded Playlist, or null if nothing was loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist	result = null;
		
		// Create loader
		loader = new Playlist.PlaylistLoader();
		// The loader is kept in a field so onStartCommand and onDestroy can cancel it mid-load.
		if (loader != null) {
			// Try to deserialize Playlist.  If file is older than maxAgeMillisecs,
			// nothing will be loaded.
			try {
				// Remember when we began to load
				long startMillis = System.currentTimeMillis();
				
				// Read Playlist file
				loader.load(this, filename);
				
				// Nothing to return if loader was cancelled
				if (loader.isCancelled()) {
					// Returns without changing status. onHandleIntent then reports
					// CANCELLED_LOADING.
					return null;
				}
				
				// Nothing to return if loader failed
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// Check age of Playlist file
				long effectiveAge = startMillis - loader.timestamp;
				if (maxAgeMillisecs > 0 &&
					(effectiveAge < 0 || effectiveAge > maxAgeMillisecs)
					) {
					// Too old
					setStatus(PlaylistStatus.STALE);
				} else {
					// Return serialized Playlist
					result = loader.toPlaylist(this);
					
					// Remember Playlist has been loaded
					setStatus(PlaylistStatus.FRESH);
					
					// Notify AudioService of loaded Playlist
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first or it is never reached.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the status most recently saved by Service as a PlaylistStatus value.
	 * 
	 * @param cw				Context in which Service is running.
	 * 
	 * @return					PlaylistStatus enum value indicating Service state.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus	result = PlaylistStatus.UNKNOWN;
		
		// Get shared preferences
		SharedPreferences p = cw.getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
		if (p != null) {
			// Read raw String containing PlaylistStatus string
			if (p.contains(STATUS_KEY)) {
				// The default is never used because contains() was checked first.
				String s = p.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a stored string that is no longer an
				// enum constant, so renaming PlaylistStatus values breaks persisted status.
				result = PlaylistStatus.valueOf(s);
			}
		}
		
		return result;
	}
	
	/**
	 * Sets Playlist that will be used when expanding.
	 * 
	 * @param p			Playlist to make current.
	 */
	static void setCurrentPlaylist(Playlist p) {
		// Static, so the Playlist outlives this service instance and is shared by every instance
		// in the process.
		currentPlaylist = p;
	}

	/**
	 * Serializes specified Playlist to file.  Caller will be notified when Playlist
	 * has been saved.
	 * 
	 * @param	p			Playlist to be serialized.
	 * @param	filename	Name of file to be written.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// If no filename, can't save
		if ((p == null) ||
			(filename == null) || "".equals(filename)) {
			// Set error status
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Notify caller
			broadcastError(filename, null);
		} else {
			// Set Saving status
			setStatus(PlaylistStatus.SAVING);
			
			// Create loader
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				// Serialize Playlist
				try {
					// The return on success skips the shared error path below, which handles both
					// an IOException and a missing loader.
					loader.save(this, filename);
					
					// Remember Playlist has been serialized
					setStatus(PlaylistStatus.SAVED);
					
					// Notify caller
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Set error status
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			// Notify caller
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Set service status and persist it.
	 * 
	 * @param	newStatus		New Service status
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Update status
		status = newStatus;
		
		// Remember status
		saveStatus(STATUS_KEY, status);
	}
	
	/**
	 * Returns Playlist most recently loaded.
	 * 
	 * @return					Playlist most recently loaded, or null if no Playlist was loaded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Send notification that Playlist has been saved.
	 * @param filename			Filename of saved Playlist.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		
		// Send broadcast
		broadcastManager.sendBroadcast(i);
	}
	
	/**
	 * Returns true if specified context indicates that service is expanding
	 * a Playlist.
	 * 
	 * @param cw				Context in which Service is expanding Playlist.
	 * 
	 * @return					true if service is expanding Playlist.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		
		PlaylistStatus s = readStatus(cw);
		if (s == PlaylistStatus.EXPANDING) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns true if specified context indicates that service is loading
	 * or expanding a Playlist.
	 * 
	 * @param cw				Context in which Service is loading or expanding Playlist.
	 * 
	 * @return					true if service is loading or expanding Playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		
		PlaylistStatus s = readStatus(cw);
		if ((s == PlaylistStatus.LOADING) ||
			(s == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Returns true if specified context indicates that service is saving or
	 * expanding a Playlist.
	 * 
	 * @param cw				Context in which Service is saving or expanding Playlist.
	 * 
	 * @return					true if service is saving or expanding Playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		
		PlaylistStatus s = readStatus(cw);
		if ((s == PlaylistStatus.SAVING) ||
			(s == PlaylistStatus.EXPANDING)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Persist specified status value.
	 * 
	 * @param key				Key used to identify status value.
	 * @param newStatus			Status value to be persisted.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {
		// Get shared preferences
		SharedPreferences p = getSharedPreferences(STATUS_FILE, Context.MODE_PRIVATE);
		if (p != null) {
			// Get preferences editor (used to write preference values)
			SharedPreferences.Editor editor = p.edit();
			if (editor != null) {
				// Remember latest status value
				editor.putString(key, newStatus.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Notify listeners that an error has occurred.
	 * 
	 * @param filename			Filename, or null;
	 * @param playlistId		Playlist Id, or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Carries whichever status was set last, so callers can tell a save failure from a load or
		// expand failure.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// Send broadcast
		broadcastManager.sendBroadcast(i);
	}
	
	
	/**
	 * Called when Service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Remember Broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when Service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left running so the file is not left half-written; only loads are
		// cancelled here.
		if ((status != PlaylistStatus.SAVING) && 
			(loader != null) &&
			(loader.isPending() || loader.isRunning())
			) {
			// Cancel loading Playlist
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null)&&
			(expander.isPending() || expander.isRunning())) {
			// Cancel expanding Playlist
			expander.cancel();;
		}
		
		super.onDestroy();
	}
	
	/**
	 * Handle requested operation in this background thread.
	 */
	@Override
	protected void onHandleIntent(Intent i) {
		// Nothing to do without an Intent; status is not touched.
		if (i == null) {
			return;
		}
		
		String action = i.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set Loading status
			setStatus(PlaylistStatus.LOADING);
			
			// Load existing Playlist file
			String filename = i.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86400000 ms, so a file more than one day old is reported STALE unless
			// the caller passes 0 or less.
			long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_DAY);
			// An empty or null filename is rejected before any loader is created.
			if ((filename == null) || "".equals(filename)) {
				// Notify caller
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				
				return;
			}
			Playlist p = loadPlaylist(filename, maxAgeMillisecs);
			
			// If Service was cancelled or we're quitting, return;
			if (cancelled ||
				((loader != null) && loader.isCancelled()) ||
				((expander != null) && expander.isCancelled())
				) {
				// Set cancelled state
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				
				// Notify caller
				broadcastError(filename, null);
				
				return;
			}
			
			// Notify caller
			if (p != null) {
				Intent j = new Intent();
				j.setAction(BROADCAST_PLAYLIST_LOADED);
				j.addCategory(Intent.CATEGORY_DEFAULT);

				// Remember current Playlist
				currentPlaylist = p;
				
				// Identify loaded Playlist to caller
				j.putExtra(EXTRA_FILENAME, filename);
				j.putExtra(EXTRA_PLAYLIST_ID, p.id);

				// Send broadcast
				broadcastManager.sendBroadcast(j);
			} else {
				// Notify caller of failure
				Intent j = new Intent();
				j.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				j.addCategory(Intent.CATEGORY_DEFAULT);

				// Identify status
				j.putExtra(EXTRA_STATUS, status.name());
				
				// Identify file that was not loaded
				j.putExtra(EXTRA_FILENAME, filename);

				// Send broadcast
				broadcastManager.sendBroadcast(j);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist 				source = null;
			Playlist 				expandedPlaylist = null;
			
			Resources 				r = null;
			String[] 				files, titles, descriptions, trackTypes;
			int	 					filesResId;
			int 					titlesResId;
			int 					descriptionsResId;
			int						trackTypesResId;
			String					filename = "";
			boolean					saveAfterExpanding = false;
			
			// Set expanding status
			setStatus(PlaylistStatus.EXPANDING);
			
			// Make sure that we have a Playlist to work against
			source = currentPlaylist;
			// EXPAND needs a Playlist from an earlier LOAD or from setCurrentPlaylist.
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				
				return;
			}
			
			if (cancelled) {
				// Set cancelled state
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Notify caller
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				// Get application resources
				r = getResources();
				
				// Invoke expander
				if (r != null) {
					expander = new Playlist.PlaylistExpander(source.id, source.name);
					if (expander != null) {
						// Get read-only arrays of definition data from application Resources
						filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
						files = r.getStringArray(filesResId);
						titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						titles = r.getStringArray(titlesResId);
						descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						descriptions = r.getStringArray(descriptionsResId);
						trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						trackTypes = r.getStringArray(trackTypesResId);
						
						// Determine whether we're supposed to save Playlist upon completion
						// of expanding it
						filename = i.getStringExtra(EXTRA_FILENAME);
						// A null filename also reads the flag; savePlaylist then rejects it with
						// ERROR_SAVING.
						if (!"".equals(filename)) {
							saveAfterExpanding = i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						}

						// Update expanded Playlist with Playlist attributes
						expander.description = source.description;
						expander.category = source.category;
						expander.author = source.author;
						expander.version = source.version;
 
						// Add expanding tracks to Playlist 
						expandedPlaylist = expander
							.expand(files, titles, descriptions, trackTypes)
							.build();
					}
				}
			}
			
			// If Service was cancelled during expansion, return;
			if ((expander != null) && expander.isCancelled()) {
				// Set cancelled state
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				
				// Notify caller
				broadcastError(null, source.id);
				
				return;
			}

			if (expandedPlaylist != null) {
				// Expanded Playlist is now up-to-date
				setStatus(PlaylistStatus.EXPANDED);
				
				// Notify AudioService of expanded Playlist
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				// Notify caller
				if (expandedPlaylist != null) {
					Intent j = new Intent();
					j.setAction(BROADCAST_PLAYLIST_EXPANDED);
					j.addCategory(Intent.CATEGORY_DEFAULT);
	
					// Remember current Playlist
					currentPlaylist = expandedPlaylist;
					
					// Identify expanded Playlist to caller
					j.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
					// Send broadcast
					broadcastManager.sendBroadcast(j);
				}
				// Runs after the EXPANDED broadcast, so callers see that broadcast first and then
				// a SAVED or error broadcast.
				if (saveAfterExpanding) {
					// Serialize expanded Playlist
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				// Notify caller
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, source.id);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Set Saving status
			setStatus(PlaylistStatus.SAVING);
			
			// Serialize Playlist
			String filename = i.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand()
		}
	}
	
	/**
	 * Called when Service has been started.
	 */
    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        // If this intent requested that we cancel, cancel current
        // async task, if any, remember that we've been cancelled
        // and quit our work at next convenient time.
        if ((i != null) &&
        	(ACTION_CANCEL.equals(i.getAction()))) {
        	// Stays true for this instance, so a LOAD queued after the cancel also ends as
        	// CANCELLED_LOADING.
        	cancelled = true;
        	
        	if (loader != null) {
        		// Signal cancel
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		// Cancel
        		expander.cancel();
        	}
        	// Stopping runs onDestroy, which cancels any loader or expander still pending or
        	// running.
        	stopSelf();
        }
        
        // Every Intent, including CANCEL, is still passed on for queueing on the worker thread.
        return super.onStartCommand(i, flags, startId);
    } 

}
