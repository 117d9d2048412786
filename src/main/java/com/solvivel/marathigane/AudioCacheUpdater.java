/*
 * Records one finished download in a cache file by name. If AudioCacheService still holds that
 * map, the map in memory is changed and saved; otherwise the file is loaded, or a new map is
 * started, then changed and written back. Each request runs in turn on the service's worker
 * thread.
 */
package com.solvivel.marathigane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED for a cache that is not the active one: marks KEY downloaded at PATH in the
 * cache AUDIO_CACHE_FILENAME, saves it, and broadcasts SAVED with the request's extras, CANCELLED
 * for an incomplete request, or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Started with startForegroundService, so it must call startForeground soon after it starts.
		startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.solvivel.marathigane.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.solvivel.marathigane.extra.KEY");
		String path = intent.getStringExtra("com.solvivel.marathigane.extra.PATH");
		String result = "SAVED";
		// A wrong action or any missing extra gives CANCELLED without touching any file.
		if (!"com.solvivel.marathigane.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				    || (filename == null) || (key == null) || (path == null))
			result = "CANCELLED";
		else
		{
			try
			{
				// A map still registered under the name is newer than its file, and a later save
				// of it would overwrite the file, so it is the one updated.
				AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
				if (cacheMap == null)
				{
					try
					{
						cacheMap = AudioCacheMap.load(this, filename);
					}
					catch (FileNotFoundException e)
					{
						// With no file yet, a new map at the default capacity is started, so the
						// first download creates the file.
						cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// markDownloaded creates the item if needed and can evict the least recently used
				// one from a full map.
				cacheMap.markDownloaded(key, path);
				cacheMap.save(this, filename);
			}
			catch (IOException | IllegalArgumentException e)
			{
				result = "ERROR";
			}
		}
		
		Intent reply = new Intent("com.solvivel.marathigane.AudioCacheUpdater.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		// putExtras copies every extra of the request, so the reply carries KEY, PATH and the
		// cache file name back.
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
