/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps one static
 * current playlist shared with the rest of the app. Each step sets a status that is held in a
 * volatile field and also written to private SharedPreferences under "STATUS", so the static
 * helpers can read it from any component. Results go out as local broadcasts (loaded, not loaded,
 * expanded, saved or error) carrying status, filename or playlist id extras. A CANCEL command is
 * handled on the main thread in onStartCommand by flagging the running loader or expander and the
 * cancelled field, which onHandleIntent checks once its work returns. EXPAND and SAVE act on the
 * current playlist, so a LOAD or setCurrentPlaylist must come first.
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

public class Audioplayer_1605601855_81bd7ef373_PlaylistManager extends IntentService {
	
	/**
	 * Replaced on every load and save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel it, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Once set by a CANCEL command it stays true for this service instance, so LOAD and EXPAND
	 * intents handled later by the same instance report as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance; reads and writes through the static
	 * accessors are not synchronized.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough, otherwise null with the
	 * reason left in status. A maxAgeMillis of 0 or less turns the age check off. Example: max age
	 * 1,800,000 and a timestamp 3,600,000 ms before now gives an age over the limit, so STALE and
	 * null; a timestamp later than now gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				// Taken before loading so the time spent reading the file is not counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load was cancelled, no status is set here and null is returned; the status
				// set by the caller stays in place. A failed load sets ERROR_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					
					if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
	
						setStatus(PlaylistStatus.FRESH);
	
						// AudioService is told before the caller stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * A null playlist, null or empty filename reports ERROR_SAVING; the filename extra is added
	 * only when it is non-null, so an empty name is still sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			// With SAVING set, onDestroy leaves this loader uncancelled, so a save in progress
			// runs to the end.
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if(loader == null) {
				return;
			} else {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException e) {
		            e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * The field feeds the STATUS extra of later broadcasts; the preference serves the static
	 * queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager", MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the following
				// broadcast is sent.
				prefsEditor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent broadcastPlaylistSavedIntent = new Intent();
		broadcastPlaylistSavedIntent.setAction("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastPlaylistSavedIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.FILENAME", playlistFilename);
		broadcastManager.sendBroadcast(broadcastPlaylistSavedIntent);
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Taken from the field, so setStatus must run before this for receivers to see the cause.
		errorIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.STATUS", status.name());
		if(playlistFilename != null) {
			errorIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if(playlistId != null) {
			errorIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * Gives UNKNOWN when no status was ever written; the stored string must be a PlaylistStatus
	 * name or valueOf throws.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}
	
	/**
	 * Reads the persisted status, which keeps its last value even when no service is running.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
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
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is only flagged, not interrupted; its own load or save code must check the
		// state.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			String action = intent.getAction();
        
			if("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
			
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		// The CANCEL intent is still queued here and reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audioplayer_1605601855_81bd7ef373_PlaylistManager() {
		super("Audioplayer_1605601855_81bd7ef373_PlaylistManager");
	}


	/**
	 * The IntentService calls this method from the default worker thread with
	 * the intent that started the service. When this method returns, IntentService
	 * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			if("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("com.solvivel.marathigane.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent; createLoadIntent sends 0, which
				// turns the age check off.
				long maxAgeMillis = intent.getLongExtra("com.solvivel.marathigane.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading finishes; any of the three flags turns the result into
					// CANCELLED_LOADING, replacing whatever status loadPlaylist set.
					if(!cancelled && (loader == null || !loader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
						// Null here means STALE, NOT_FOUND or ERROR_LOADING, and the STATUS extra
						// tells receivers which.
						if(playlist == null) {
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							playlistNotLoadedIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.STATUS", status.name());
							playlistNotLoadedIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						} else {
							currentPlaylist = playlist;
							if(playlist != null) {
								Intent loadedPlaylistIntent = new Intent();
								loadedPlaylistIntent.setAction("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylistIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.FILENAME", filename);
								loadedPlaylistIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(loadedPlaylistIntent);
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}	
				
			} else if("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = currentPlaylist;
				if(playlist != null) {
					String playlistId = playlist.id;
					
					// The four ids must name string-array resources; their arrays are passed
					// together to the expander.
					int filesResId = intent.getIntExtra("com.solvivel.marathigane.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.solvivel.marathigane.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.solvivel.marathigane.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.solvivel.marathigane.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra("com.solvivel.marathigane.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, so with the flag set the later save
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.solvivel.marathigane.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist expanded = null;
					// Checked before any expansion work starts, so a prior CANCEL ends the request
					// at once.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if(playlist != null) {
							Resources resources = getResources();
							if(resources != null) {
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	
								if(playlistExpander != null) {
									String files[] = resources.getStringArray(filesResId);
									String titles[] = resources.getStringArray(titlesResId);
									String descriptions[] = resources.getStringArray(descriptionsResId);
									String trackTypes[] = resources.getStringArray(trackTypesResId);
									
									// Playback state is copied so the expanded playlist keeps its
									// current track, shuffle, repeat mode and position.
									playlistExpander.currentTrack = playlist.currentTrack;
									playlistExpander.shuffled = playlist.shuffled;
									playlistExpander.repeatMode = playlist.repeatMode;
									playlistExpander.position = playlist.position;
									expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
	
						}
					}
					
					// A cancel during expand gives CANCELLED_EXPANDING; an uncancelled run that
					// yields no playlist gives ERROR_EXPANDING.
					if(playlistExpander == null || !playlistExpander.isCancelled()) {
						if(expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService gets the expanded playlist before it replaces the
							// current one and is broadcast.
							AudioService.onPlaylistExpanded(expanded);
							
							currentPlaylist = expanded;
							if(expanded != null) {
								Intent expandedPlaylistIntent = new Intent();
								expandedPlaylistIntent.setAction("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
								expandedPlaylistIntent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcastManager.sendBroadcast(expandedPlaylistIntent);
							}
							
							// The save runs after the EXPANDED broadcast, so the status then moves
							// on to SAVING and SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}
							
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist means nothing to expand; the error carries neither
					// filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.solvivel.marathigane.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
				
			} else if("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Shared start of every action and broadcast string used here, for callers building intent
	 * filters.
	 */
	public static String getActionPrefix() {
		return "com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.";
	}

	/**
	 * The max age of 0 accepts a saved file of any age.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent("com.solvivel.marathigane.Audioplayer_1605601855_81bd7ef373.PlaylistManager.action.LOAD", null, context, Audioplayer_1605601855_81bd7ef373_PlaylistManager.class);
		intent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.FILENAME", playlistFilename);
		intent.putExtra("com.solvivel.marathigane.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

}
