/*
 * Keeps one in-memory audio cache map active, downloads items into it through the FileDownloader
 * service and relays every outcome to the app as local broadcasts. Cache files are written by
 * AudioCacheSaver, read by AudioCacheLoader, and items downloaded for a cache other than the
 * active one are recorded by AudioCacheUpdater; each reports back through one of four receivers
 * registered in onCreate. Shared state is the active map with its name currentCacheName, the
 * static name-to-map registry, the set of pending download URIs, and an activeDownloads counter
 * that keeps the service in the foreground until it falls back to zero. Status changes stamp
 * lastChangeTime, and a save runs when that is newer than the last successful save.
 */
package com.solvivel.marathigane;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Foreground service which maintains the audio cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Capacity passed as the first constructor argument of each AudioCacheMap this service
	 * creates, in the field initializer, onCreate and activateCache.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}
	
	/**
	 * Called only from startDownload. Each call adds one to activeDownloads, and the receivers
	 * subtract one per finished, cancelled or failed download, calling stopForeground once it
	 * reaches zero. All calls use the same notification id, so later calls replace one
	 * notification rather than adding more.
	 */
	private void showForegroundNotification(Notification notification)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}
	
	/**
	 * A static registry shared by every instance of the service, created on first use. A null or
	 * empty filename is ignored, and a null map removes the entry for that name. startSaving
	 * registers the map before passing only its filename to the saver.
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (cachesByName == null)
				cachesByName = new ConcurrentHashMap<>();
			if (cachesByName != null)
			{
				if (cacheMap != null)
					cachesByName.put(filename, cacheMap);
				else
					cachesByName.remove(filename);
			}
		}
	}
	
	/**
	 * Gives null for a null or empty name, for an unregistered name, and before anything has been
	 * registered.
	 */
	public static AudioCacheMap getCacheMap(String filename)
	{
		if ((filename != null) && (filename.length() > 0) && (cachesByName != null))
			return cachesByName.get(filename);
		return null;
	}
	
	// Cache maps registered by their cache filename.
	private static Map<String, AudioCacheMap> cachesByName;
	
	/**
	 * Sets a "notfound_" + filename flag in the private "AudioCacheService" preferences, which
	 * mergeAndDeleteCache reads to skip that file. apply() writes in the background. The method is
	 * static and takes a context so the loader receiver can pass the outer service.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					String key = "notfound_" + filename;
					editor.putBoolean(key, true);
					editor.apply();
				}
			}
		}
	}
	
	/**
	 * A request for the name already being saved is dropped; savingFilename is cleared when the
	 * saver reports SAVED, CANCELLED or ERROR. Saving a different name while one runs overwrites
	 * savingFilename, so the first save's result no longer matches and is ignored. saveStartTime
	 * is kept so a successful save can set lastSaveTime to when it began.
	 */
	private void startSaving(String filename, AudioCacheMap cacheMap)
	{
		if ((filename != null) && (filename.length() > 0) && (cacheMap != null))
		{
			if (!filename.equals(savingFilename))
			{
				Intent intent = new Intent(this, AudioCacheSaver.class);
				registerCacheMap(filename, cacheMap);
				intent.putExtra("com.solvivel.marathigane.extra.FILENAME", filename);
				savingFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	
	/**
	 * Name of the file the active map belongs to; empty until the first switchCache activates one.
	 */
	private String currentCacheName = "";
	
	/**
	 * If no map is registered under filename, a fresh one is made, registered and loaded. If one
	 * is registered, it is adopted. Either way, with autoLoad the items of the current map are
	 * merged into it first.
	 */
	private void activateCache(String filename, boolean autoLoad)
	{
		AudioCacheMap prevMap = getCacheMap(filename);
		if (prevMap == null)
		{
			// Kept so the items held before the switch can be merged into the fresh map.
			AudioCacheMap heldMap = cacheMap;
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			if (autoLoad && (heldMap != null))
				cacheMap.mergeFrom(heldMap);
			// Attached before the map is registered and loaded, so every change it reports stamps
			// lastChangeTime and is rebroadcast.
			cacheMap.statusListener = itemStatusListener;
			registerCacheMap(filename, cacheMap);
			// Loading runs in AudioCacheLoader. When its LOADED broadcast arrives for the current
			// name, activateCache runs again and takes the else branch with whatever map is
			// registered under the name by then.
			startLoading(filename);
		}
		else
		{
			// Rebinds the listeners so deletes and status changes of the adopted map are reported
			// by this service.
			prevMap.deleteListener = deleteListener;
			prevMap.statusListener = itemStatusListener;
			// Skipped when both are the same object, so a map is never merged into itself.
			if (autoLoad && (cacheMap != null) && (prevMap != cacheMap))
				prevMap.mergeFrom(cacheMap);
			cacheMap = prevMap;
		}
		// Set only after cacheMap is replaced, so the name and map change together.
		currentCacheName = filename;
	}
	
	/**
	 * Handles a merge-and-delete load. The map registered under filename is adopted, the active
	 * items are merged into it, and it is re-registered under the current name. The other file is
	 * then deleted, flagged not found and unregistered. Gives true only when filename differs from
	 * the current name and a map is registered under it; otherwise nothing changes.
	 */
	private boolean mergeCache(String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (!filename.equals(currentCacheName))
			{
				AudioCacheMap prevMap = getCacheMap(filename);
				if (prevMap != null)
				{
					if (prevMap != null)
					{
						prevMap.deleteListener = deleteListener;
						prevMap.statusListener = itemStatusListener;
						if ((prevMap != cacheMap) && (cacheMap != null))
							prevMap.mergeFrom(cacheMap);
						cacheMap = prevMap;
						// Afterwards the current name resolves to the merged map, so a later
						// switch back or save uses it.
						registerCacheMap(currentCacheName, cacheMap);
					}
					
					// getFileStreamPath resolves the name inside the app's private files
					// directory, where the cache files are looked up.
					File oldFile = getFileStreamPath(filename);
					String oldFilePath = oldFile.getAbsolutePath();
					if (oldFile.exists())
					{
						// The deletion result is not acted on; the file is treated as gone either
						// way.
						FileDeleteTask task = new FileDeleteTask(
								new FileDeleteTask.Callback() // task callback
								{
									@Override
									public void onResult(boolean success)
									{
									}
								}
						);
						task.execute(oldFilePath);
					}
					// Flagged so a later mergeAndDeleteCache for this name does not start the
					// loader again.
					markNotFound(this, filename);
					// Drops the registration under the merged file's name; the map stays reachable
					// under the current name.
					if ((filename != null) && (filename.length() > 0))
					{
						if (cachesByName != null)
							cachesByName.remove(filename);
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Called from onDestroy and whenever activeDownloads falls to zero, and writes only if a
	 * change was stamped after the last successful save.
	 */
	private void saveIfChanged()
	{
		if (hasChangedSinceSave())
		{
			startSaving(currentCacheName, cacheMap);
		}
	}
	
	/**
	 * Sent in place of a download when the item is cached and its file still exists.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.solvivel.marathigane.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solvivel.marathigane.extra.FROM_URI", fromUri);
		intent.putExtra("com.solvivel.marathigane.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Both stamps are in milliseconds and start at 0. For example, a change at 5000 after a save
	 * stamped 4000 gives true; a change in the same millisecond as the save start gives false.
	 */
	private boolean hasChangedSinceSave()
	{
		return (lastChangeTime > lastSaveTime);
	}
	
	/**
	 * Built once and reused, so startDownload and progress updates both change this one builder.
	 * The "audio_cache" channel it names is created in onCreate on Android O and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	
	/**
	 * The set is dropped to null whenever the receivers empty it, so every reader must check for
	 * null. Adding a URI already present leaves the set unchanged.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(fromUri);
	}
	
	/**
	 * Writes the active map under whatever name is given; with a SAVE_CACHE name other than the
	 * current one, the active items go to that file and the map is registered under it as well.
	 */
	private void saveCache(String filename)
	{
		startSaving(filename, cacheMap);
	}
	
	private LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Foreground requests not yet answered by a completion, cancel or error; the receivers clamp
	 * it at 0.
	 */
	private int activeDownloads;
	/**
	 * Name of the save in flight, or "" when none runs; used to ignore duplicate requests and
	 * stale results.
	 */
	private String savingFilename;
	/**
	 * Name of the load in flight, or ""; merge-and-delete loads are not tracked here.
	 */
	private String loadingFilename;
	private String pendingLoadName = "";
	private long lastSaveTime;
	/**
	 * Taken when a save starts and copied into lastSaveTime only when that save succeeds.
	 */
	private long saveStartTime;
	private long lastChangeTime;
	private Set<String> pendingDownloads; // implemented as an ArraySet
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	private AudioCacheApi.StatusListener statusListener;
	
	/**
	 * The item setters forward to the active map and do nothing once onDestroy has cleared it; any
	 * status change the map reports reaches itemStatusListener.
	 */
	public final void setItemSize(String key, int size)
	{
		if (cacheMap != null)
			cacheMap.setItemSize(key, size);
	}
	
	public final void setItemSizeAndState(String key, int size, CacheItem.State state)
	{
		if (cacheMap != null)
			cacheMap.setItemSizeAndState(key, size, state);
	}
	
	public final void setItemState(String key, CacheItem.State state)
	{
		if (cacheMap != null)
			cacheMap.setItemState(key, state);
	}
	
	public final void setItemFlag(String key, boolean flag)
	{
		if (cacheMap != null)
			cacheMap.setItemFlag(key, flag);
	}
	
	/**
	 * DOWNLOADED carries the source URI and the local path of the finished file.
	 */
	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.solvivel.marathigane.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solvivel.marathigane.extra.FROM_URI", fromUri);
		intent.putExtra("com.solvivel.marathigane.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Used when no message is available; the FILE extra is empty because no item is named.
	 */
	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.solvivel.marathigane.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solvivel.marathigane.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	
	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.solvivel.marathigane.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solvivel.marathigane.extra.FROM_URI", fromUri);
		intent.putExtra("com.solvivel.marathigane.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Declared above cacheMap because Java runs field initializers in text order; placed below,
	 * cacheMap's initializer would receive null. A failed delete is reported as an ERROR broadcast
	 * with a formatted message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public void onDelete(String fromUri, String path, boolean success)
		{
			if (success)
				broadcastDeleted(fromUri, path);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
		}
	};
	
	// The currently active cache.
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	
	/**
	 * Every status change stamps lastChangeTime, which makes hasChangedSinceSave true until a
	 * later save succeeds, then rebroadcasts the state name and key before forwarding to
	 * statusListener if one is set.
	 */
	private AudioCacheApi.StatusListener itemStatusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.State state)
		{
			lastChangeTime = System.currentTimeMillis();
			
			Intent intent = new Intent();
			intent.setAction("com.solvivel.marathigane.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.solvivel.marathigane.extra.STATUS", state.name());
			intent.putExtra("com.solvivel.marathigane.extra.FILE", key);
			localBroadcastManager.sendBroadcast(intent);
			
			if (statusListener != null)
				statusListener.onStatusChanged(key, state);
		}
	};
	
	/**
	 * Sent both for a normal load of the current cache and after a successful merge-and-delete.
	 */
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.solvivel.marathigane.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solvivel.marathigane.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Shared by cancelled saves and cancelled loads; only the filename tells them apart.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.solvivel.marathigane.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solvivel.marathigane.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Unlike saves, the loader is started as an ordinary service. A request for the name already
	 * loading is dropped; loadingFilename is cleared by LOADED for the current name and by
	 * CANCELLED, FILE_NOT_FOUND or ERROR.
	 */
	final void startLoading(String filename)
	{
		if ((filename != null) && (filename.length() > 0))
		{
			if (!filename.equals(loadingFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.solvivel.marathigane.extra.FILENAME", filename);
				loadingFilename = filename;
				startService(intent);
				
				// If this load is being done specifically on behalf of a pending load, then clear the pending load.
				if (filename.equals(pendingLoadName))
					pendingLoadName = "";
			}
		}
	}
	
	/**
	 * The same name returns at once. With a current name, the active map is saved and the new one
	 * is activated without merging. With no current name, the items held so far are merged into
	 * the new cache: switchCache("a") with three unsaved items gives a map for "a" holding them
	 * while its file loads. With no map at all, it activates without merging.
	 */
	public final void switchCache(String filename)
	{
		if (filename.length() > 0)
		{
			if (cacheMap != null)
			{
				if (filename.equals(currentCacheName))
					return;
				
				if ((currentCacheName != null) && (currentCacheName.length() > 0))
				{
					// Save the current cache before switching to the new one.
					registerCacheMap(currentCacheName, cacheMap);
					saveCache(currentCacheName);
				}
				else
				{
					// No cache file is active yet; activate the new one, merging in the current items.
					activateCache(filename, true);
					return;
				}
			}
			
			// A name switched to before is still registered, so its map is adopted as it was left,
			// without the items of the cache being left.
			activateCache(filename, false);
		}
	}
	
	/**
	 * Skips files flagged not found and the current cache. Otherwise the loader reads the file
	 * with MERGE_AND_DELETE set, and the loader receiver passes the result to mergeCache. This
	 * load is not recorded in loadingFilename, so it does not block or replace a normal load.
	 */
	public final void mergeAndDeleteCache(String filename)
	{
		if (filename.length() > 0)
		{
			boolean notFound = false;
			if (filename.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (prefs != null)
					notFound = prefs.getBoolean("notfound_" + filename, false);
			}
			
			if (!notFound)
			{
				if (!filename.equals(currentCacheName))
				{
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.solvivel.marathigane.extra.FILENAME", filename);
					intent.putExtra("com.solvivel.marathigane.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}
	
	/**
	 * A null set means nothing is pending.
	 */
	final boolean isPendingDownload(String fromUri)
	{
		return ((pendingDownloads != null) && (fromUri != null) && (pendingDownloads.contains(fromUri)));
	}
	
	/**
	 * A plain download: the cached file is kept when present, and nothing plays afterwards.
	 */
	public final boolean downloadFile(String fromUri)
	{
		return startDownload(fromUri, false, false, null);
	}
	
	/**
	 * Gives true when the URI is already pending, when it is cached and its file exists, or when a
	 * download was started. Gives false with no map, an empty URI, or no network. A cached item
	 * whose file has gone falls through and is downloaded again.
	 */
	public final boolean startDownload(String fromUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPendingDownload(fromUri))
			return true;
		
		if (cacheMap == null)
			return false;
		
		if ((fromUri == null) || (fromUri.length() == 0))
			return false;
		
		// If item already exists in the cache, don't overwrite the file.
		// Just inform everyone where it exists.
		if (!overwriteExisting && cacheMap.isCached(fromUri))
		{
			String toPath = cacheMap.getItemPath(fromUri);
			boolean exists = (new File(toPath)).exists();
			if (exists)
			{
				// Marking it READY reaches itemStatusListener, which stamps a change and
				// broadcasts STATUS_CHANGE before ALREADY_IN_CACHE.
				cacheMap.setItemState(fromUri, CacheItem.State.READY);
				broadcastAlreadyInCache(fromUri, toPath);
				return true;
			}
		}
		
		// The foreground notification and the QUEUED state are set only once a download will
		// really be started.
		if (NetworkUtils.isConnected())
		{
			// Counted only here, as only a started download is ever counted down again.
			this.showForegroundNotification(getNotificationBuilder()
					        .setContentText("")
					        .build());
			
			// Set the state of the item to "pending download"
			cacheMap.setItemState(fromUri, CacheItem.State.QUEUED);
			
			// Ensure that the folder containing the downloaded file exists.
			String cachePath = cacheMap.getPath();
			File cachePathFolder = new File(cachePath);
			// The result is not checked; a folder that already exists is fine.
			cachePathFolder.mkdirs();
			
			// Ensure that there is a temporary filename for the destination path.
			String tempPath = cacheMap.createTempPath(fromUri);
			// The temporary path is stored on the item, while the downloader is given the final
			// item path.
			cacheMap.setItemTempPath(fromUri, tempPath);
			
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.solvivel.marathigane.extra.FROM_URI", fromUri);
			intent.putExtra("com.solvivel.marathigane.extra.TO_PATH", cacheMap.getItemPath(fromUri));
			intent.putExtra("com.solvivel.marathigane.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.solvivel.marathigane.extra.AUTOPLAY", autoplay);
			// FileDownloaderReceiver reads this extra from the downloader's broadcasts and
			// compares it to currentCacheName, so results for a cache switched away from are told
			// apart.
			intent.putExtra("com.solvivel.marathigane.extra.AUDIO_CACHE_FILENAME", currentCacheName);
			intent.putExtra("com.solvivel.marathigane.extra.TIMESTAMP", System.currentTimeMillis());
			if (autoplayIntent != null)
				intent.putExtra("com.solvivel.marathigane.extra.AUTOPLAY_INTENT", autoplayIntent);
			
			String avoidMimeType = "text/html";
			intent.putExtra("com.solvivel.marathigane.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add(avoidMimeType);
			intent.putStringArrayListExtra("com.solvivel.marathigane.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			
			startService(intent);
			
			// Recorded after the service is started; the DOWNLOADING broadcast adds it again,
			// which leaves the set unchanged.
			addPendingDownload(fromUri);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Gives "" once onDestroy has cleared the map.
	 */
	public final String getCachePath()
	{
		if (cacheMap != null)
			return cacheMap.getPath();
		return "";
	}
	
	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The downloader's CANCELLED broadcast then
	 * marks the item and counts activeDownloads down.
	 */
	public final void cancelDownload(String fromUri)
	{
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0))
		{
			CacheItem.State state = cacheMap.getState(fromUri);
			if ((state == CacheItem.State.QUEUED) || (state == CacheItem.State.DOWNLOADING))
			{
				Intent intent = new Intent("com.solvivel.marathigane.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.solvivel.marathigane.extra.FROM_URI", fromUri);
				intent.putExtra("com.solvivel.marathigane.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.solvivel.marathigane.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(intent);
			}
		}
	}
	
	/**
	 * Gives false with no map, an empty URI, no network, or an item that is not cached; otherwise
	 * true, even when the stored path is empty. File deletion is asynchronous: on success the flag
	 * is cleared, the state becomes READY and DELETED is broadcast. A file already missing gets
	 * the same flag and state changes but no broadcast.
	 */
	public final boolean deleteCache(String fromUri)
	{
		if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0) && NetworkUtils.isConnected())
		{
			if (cacheMap.isCached(fromUri))
			{
				String path = cacheMap.getItemPath(fromUri);
				if ((path != null) && (path.length() > 0))
				{
					File file = new File(path);
					if (file.exists())
					{
						FileDeleteTask task = new FileDeleteTask(
								new FileDeleteTask.Callback() // task callback
								{
									@Override
									public void onResult(boolean success)
									{
										if (success)
										{
											cacheMap.setItemFlag(fromUri, false);
											cacheMap.setItemState(fromUri, CacheItem.State.READY);
											broadcastDeleted(fromUri, path);
										}
										else
											broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
									}
								}
						);
						task.execute(path);
					}
					else
					{
						cacheMap.setItemFlag(fromUri, false);
						cacheMap.setItemState(fromUri, CacheItem.State.READY);
					}
				}
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * With no map, the getters fall back to an empty item, false or "".
	 */
	public final CacheItem getCacheItem(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getItem(fromUri);
		return CacheItem.empty();
	}
	
	public final boolean hasItem(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.hasItem(fromUri);
		return false;
	}
	
	public final boolean isCached(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.isCached(fromUri);
		return false;
	}
	
	public final String getItemPath(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getItemPath(fromUri);
		return "";
	}
	
	public final String getItemTempPath(String fromUri)
	{
		if (cacheMap != null)
			return cacheMap.getItemTempPath(fromUri);
		return "";
	}
	
	/**
	 * Carries both the message and the URI it concerns.
	 */
	final void broadcastErrorMessage(String fromUri, String errorMessage)
	{
		Intent intent = new Intent();
		intent.setAction("com.solvivel.marathigane.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.solvivel.marathigane.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.solvivel.marathigane.extra.FILE", fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind gets a new LocalBinder wrapping this service.
		return new LocalBinder<AudioCacheService>(this);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// Low importance, hidden on the lock screen, with no badge, lights or vibration;
			// created before any notification uses the channel.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY))
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		// The field initializer gives no status listener, so it is attached here.
		cacheMap.statusListener = itemStatusListener;
		
		// Each receiver is created and registered once, guarded by its null check, and
		// unregistered in onDestroy.
		if (downloaderReceiver == null)
		{
			// Set up a receiver to receive notifications about completed/failed downloads
			IntentFilter intentFilter = new IntentFilter("com.solvivel.marathigane.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.solvivel.marathigane.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.solvivel.marathigane.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.solvivel.marathigane.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.solvivel.marathigane.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		
		if (saverReceiver == null)
		{
			// Set up a receiver to receive notifications about saved/cancelled/error-saving attempts
			IntentFilter intentFilter = new IntentFilter("com.solvivel.marathigane.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.solvivel.marathigane.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.solvivel.marathigane.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Cleared so no stale name blocks the first save.
				savingFilename = "";
			}
		}
		
		if (loaderReceiver == null)
		{
			// Set up a receiver to receive notifications about loaded/cancelled/not-found/error-loading attempts
			IntentFilter intentFilter = new IntentFilter("com.solvivel.marathigane.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.solvivel.marathigane.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.solvivel.marathigane.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.solvivel.marathigane.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Cleared so no stale name blocks the first load.
				loadingFilename = "";
			}
		}
		
		if (updaterReceiver == null)
		{
			// Set up a receiver to receive notifications about saved/cancelled/error-saving attempts
			IntentFilter intentFilter = new IntentFilter("com.solvivel.marathigane.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.solvivel.marathigane.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.solvivel.marathigane.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	
	/**
	 * Receivers are unregistered first, so no result arrives while the service winds down.
	 * savingFilename is cleared before saveIfChanged, so an earlier save of the same name does not
	 * block the final one, and the save runs before cacheMap is nulled because startSaving ignores
	 * a null map. The registry still holds the saved map.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		
		if (saverReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		
		if (loaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		
		if (updaterReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		
		saveIfChanged();
		
		if (cacheMap != null)
		{
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startID)
	{
		// START and SET_ITEM are accepted but change nothing.
		String action = intent.getAction();
		
		if (action.equals("com.solvivel.marathigane.AudioCache.action.START"))
		{
		}
		else if (action.equals("com.solvivel.marathigane.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
			
			// If no filename was received, assume we want to save the current cache file.
			if ((filename == null) || (filename.length() == 0))
				if ((currentCacheName != null) && (currentCacheName.length() > 0))
					filename = currentCacheName;
			
			boolean onlyIfChanged = intent.getBooleanExtra("com.solvivel.marathigane.extra.ONLY_IF_CHANGED", false);
			
			// With ONLY_IF_CHANGED set, the save runs only if a change was stamped after the last
			// successful save.
			if (!onlyIfChanged || hasChangedSinceSave())
				saveCache(filename);
		}
		else if (action.equals("com.solvivel.marathigane.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
			
			// If no filename was received, assume we want to load the current cache file.
			if ((filename == null) || (filename.length() == 0))
				if ((currentCacheName != null) && (currentCacheName.length() > 0))
					filename = currentCacheName;
			
			startLoading(filename);
		}
		else if (action.equals("com.solvivel.marathigane.AudioCache.action.SET_ITEM"))
		{
		}
		else if (action.equals("com.solvivel.marathigane.AudioCache.action.DOWNLOAD"))
		{
			String fromUri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.solvivel.marathigane.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.solvivel.marathigane.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.solvivel.marathigane.extra.AUTOPLAY_INTENT");
			startDownload(fromUri, overwrite, autoplay, autoplayIntent);
		}
		else if (action.equals("com.solvivel.marathigane.AudioCache.action.DELETE"))
		{
			String fromUri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
			deleteCache(fromUri);
		}
		
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTaskRemoved(Intent intent)
	{
		super.onTaskRemoved(intent);
	}
	
	/**
	 * Handles AudioCacheUpdater, which FileDownloaderReceiver starts when a download finishes for
	 * a cache other than the active one. A pending key is removed and counts activeDownloads down
	 * on SAVED, CANCELLED or ERROR; SAVED also sends DOWNLOADED whether or not the key was
	 * pending, and plays it first if asked.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.solvivel.marathigane.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String key = intent.getStringExtra("com.solvivel.marathigane.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					String path = intent.getStringExtra("com.solvivel.marathigane.extra.PATH");
					
					boolean autoplay = intent.getBooleanExtra("com.solvivel.marathigane.extra.AUTOPLAY", false);
					if (autoplay)
					{
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.solvivel.marathigane.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null)
						{
							try
							{
								autoplayIntent.send();
							}
							catch (PendingIntent.CanceledException e)
							{
							}
						}
					}
					
					if (isPendingDownload(key))
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						
						broadcastDownloaded(key, path);
						
						// Clamped at 0; at zero the changes are saved if needed and
						// stopForeground(true) removes the notification.
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
					else
						broadcastDownloaded(key, path);
				}
			}
			else if ("com.solvivel.marathigane.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String key = intent.getStringExtra("com.solvivel.marathigane.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPendingDownload(key))
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if ("com.solvivel.marathigane.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String key = intent.getStringExtra("com.solvivel.marathigane.extra.KEY");
				if ((key != null) && (key.length() > 0))
				{
					if (isPendingDownload(key))
					{
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty())
							pendingDownloads = null;
						
						--activeDownloads;
						if (activeDownloads <= 0)
						{
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			String cacheName = intent.getStringExtra("com.solvivel.marathigane.extra.AUDIO_CACHE_FILENAME");
			// Null when the downloader did not echo the name, which counts as not current.
			boolean isCurrentCache = ((cacheName != null) && cacheName.equals(currentCacheName));
			
			if ("com.solvivel.marathigane.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					// Accepted for the current cache or for any URI the active map holds; the URI
					// is added to pending here as well.
					if (isCurrentCache || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.solvivel.marathigane.extra.TO_PATH");
						cacheMap.setItemState(fromUri, CacheItem.State.DOWNLOADING);
						addPendingDownload(fromUri);
						
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.solvivel.marathigane.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.solvivel.marathigane.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.solvivel.marathigane.extra.TO_PATH", toPath);
						localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}
			
			if ("com.solvivel.marathigane.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (isCurrentCache || cacheMap.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.solvivel.marathigane.extra.TO_PATH");
						// The flag is set before the state, so status listeners seeing DOWNLOADED
						// already find the item flagged.
						cacheMap.setItemFlag(fromUri, true);
						cacheMap.setItemState(fromUri, CacheItem.State.DOWNLOADED);
						
						boolean autoplay = intent.getBooleanExtra("com.solvivel.marathigane.extra.AUTOPLAY", false);
						if (autoplay)
						{
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.solvivel.marathigane.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null)
							{
								try
								{
									autoplayIntent.send();
								}
								catch (PendingIntent.CanceledException e)
								{
								}
							}
						}
						
						// Computed before the URI is removed from pending below; reversing the
						// order would make isPendingDownload false and the download would never be
						// counted down.
						boolean updateNotificationService = isCurrentCache || isPendingDownload(fromUri);
						
						if (pendingDownloads != null)
						{
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						
						broadcastDownloaded(fromUri, toPath);
						
						if (updateNotificationService)
						{
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					
					// Runs also when the first block ran for an item the active map holds. In that
					// case the URI is no longer pending, so the updater's SAVED only broadcasts
					// and does not count down again. An item the active map does not hold stays
					// pending until that SAVED counts it down.
					if (!isCurrentCache)
					{
						// Update the other cache in the background.
						String toPath = intent.getStringExtra("com.solvivel.marathigane.extra.TO_PATH");
						if ((cacheName != null) && !cacheName.isEmpty()
								    && (fromUri != null) && !fromUri.isEmpty()
								    && (toPath != null) && !toPath.isEmpty())
						{
							// All downloader extras are copied, including autoplay, and the cache
							// name, KEY and PATH are added for AudioCacheUpdater.
							Intent updaterIntent = new Intent("com.solvivel.marathigane.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null)
								updaterIntent.putExtras(intent.getExtras()); // Copy all the original intent's data over to the new intent.
							updaterIntent.putExtra("com.solvivel.marathigane.extra.AUDIO_CACHE_FILENAME", cacheName);
							updaterIntent.putExtra("com.solvivel.marathigane.extra.KEY", fromUri);
							updaterIntent.putExtra("com.solvivel.marathigane.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			else if ("com.solvivel.marathigane.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					if (isCurrentCache || cacheMap.hasItem(fromUri))
					{
						long progress = intent.getLongExtra("com.solvivel.marathigane.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.solvivel.marathigane.extra.TOTAL_BYTES", 0);
						
						String toPath = intent.getStringExtra("com.solvivel.marathigane.extra.TO_PATH");
						
						// The text shown is the part after the last '/', or else after the last
						// '\': "/data/a/song.mp3" shows "song.mp3"; a path without either shows
						// whole.
						String toFilename = "";
						if (toPath != null)
						{
							toFilename = toPath;
							int index = toPath.lastIndexOf('/');
							if (index < 0)
								index = toPath.lastIndexOf('\\');
							if (index >= 0)
								toFilename = toPath.substring(index + 1);
						}
						
						// The byte counts are cast to int for setProgress; a missing TOTAL_BYTES
						// extra gives 0.
						Notification notification = getNotificationBuilder()
								                            .setContentText(toFilename)
								                            .setProgress((int) total, (int) progress, false)
								                            .build();
						// Uses the same id as startForeground, so it updates the foreground
						// notification in place.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
			else if ("com.solvivel.marathigane.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					// A download this service started for a cache switched away from is still
					// counted down, though the active map does not hold its item.
					if (isCurrentCache || cacheMap.hasItem(fromUri) || isPendingDownload(fromUri))
					{
						if (isCurrentCache || cacheMap.hasItem(fromUri))
							cacheMap.setItemState(fromUri, CacheItem.State.CANCELLED);
						
						// Computed before the URI is removed from pending, as in the DOWNLOADED
						// branch.
						boolean updateNotificationService = isCurrentCache || isPendingDownload(fromUri);
						
						if (updateNotificationService)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			
			else if ("com.solvivel.marathigane.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.solvivel.marathigane.extra.FROM_URI");
				
				if ((fromUri != null) && (fromUri.length() > 0))
				{
					// A download this service started for a cache switched away from is still
					// counted down, though the active map does not hold its item.
					if (isCurrentCache || cacheMap.hasItem(fromUri) || isPendingDownload(fromUri))
					{
						if (isCurrentCache || cacheMap.hasItem(fromUri))
							cacheMap.setItemState(fromUri, CacheItem.State.ERROR);
						
						// A message from the downloader is passed on; without one a generic ERROR
						// is sent.
						String errorMessage = intent.getStringExtra("com.solvivel.marathigane.extra.ERROR_MESSAGE");
						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.solvivel.marathigane.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.solvivel.marathigane.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.solvivel.marathigane.extra.FILE", fromUri);
							localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						
						// Computed before the URI is removed from pending, so a pending download
						// is still counted down.
						boolean updateNotificationService = isCurrentCache || isPendingDownload(fromUri);
						
						if (updateNotificationService)
						{
							if (pendingDownloads != null)
							{
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							
							--activeDownloads;
							if (activeDownloads <= 0)
							{
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Results are honored only for the name in savingFilename; others are ignored. On SAVED,
	 * CANCELLED or ERROR the save is marked finished and a queued load name, if set, is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.solvivel.marathigane.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					// Only a successful save advances lastSaveTime, so after a cancel or error
					// hasChangedSinceSave still reports changes. It takes the time the save
					// started, so changes made while it ran still count as unsaved.
					lastSaveTime = saveStartTime;
					
					Intent savedIntent = new Intent();
					savedIntent.setAction("com.solvivel.marathigane.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.solvivel.marathigane.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					
					savingFilename = "";
					if ((pendingLoadName != null) && (pendingLoadName.length() > 0))
					{
						startLoading(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.solvivel.marathigane.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					
					savingFilename = "";
					if ((pendingLoadName != null) && (pendingLoadName.length() > 0))
					{
						startLoading(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
			else if ("com.solvivel.marathigane.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
				if ((filename != null) && filename.equals(savingFilename))
				{
					broadcastError();
					
					savingFilename = "";
					if ((pendingLoadName != null) && (pendingLoadName.length() > 0))
					{
						startLoading(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}
	
	/**
	 * Normal loads are honored only for the current name, so a load for a cache switched away from
	 * is dropped. Merge-and-delete results go to mergeCache, and a missing file during a merge is
	 * flagged instead of reported. Errors during a merge are ignored.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.solvivel.marathigane.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
				
				if ((filename != null) && (filename.length() > 0))
				{
					// Are we recieving this broadcast during a "merge-and-delete" operation?
					if (intent.getBooleanExtra("com.solvivel.marathigane.extra.MERGE_AND_DELETE", false))
					{
						// Returns false if no loaded cache map is registered under this filename.
						if (mergeCache(filename))
						{
							// Stamped so the merged items are written by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if (filename.equals(currentCacheName))
					{
						// Merges items added to the active map during the load into the loaded map
						// before adopting it.
						activateCache(filename, true);
						
						if (filename.equals(pendingLoadName))
							pendingLoadName = "";
						
						// Stamped because the merged map may now differ from the file just read.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			else if ("com.solvivel.marathigane.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
				if ((filename != null) && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			else if ("com.solvivel.marathigane.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
				
				if (intent.getBooleanExtra("com.solvivel.marathigane.extra.MERGE_AND_DELETE", false))
				{
					// Remember that this file doesn't exist, so later merges skip it.
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				
				// A missing file for the tracked load is reported as a generic ERROR.
				if ((filename != null) && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			else if ("com.solvivel.marathigane.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
				// Errors while reading a file to merge are not reported.
				if (!intent.getBooleanExtra("com.solvivel.marathigane.extra.MERGE_AND_DELETE", false))
				{
					if ((filename != null) && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
}
