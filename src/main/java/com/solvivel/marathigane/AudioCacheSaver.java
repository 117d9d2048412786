/*
 * Runs one request at a time on its worker thread, writing the registered map to the file named in
 * the request. The map's save is synchronized, so updates made by other threads wait until the
 * write ends. The reply carries only FILENAME.
 */
package com.solvivel.marathigane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.registerCacheMap) to that
 * file in the app's private files, and broadcasts SAVED, CANCELLED when no map is registered, or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}
	
	@Override
	public void onCreate()
	{
		// startForeground is called in onCreate, before the first onHandleIntent, to meet that
		// deadline.
		super.onCreate();
		// Started with startForegroundService, so it must call startForeground soon after it starts.
		startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
		String result = "SAVED";
		// No map registered under the name, for example when none was ever loaded, gives CANCELLED
		// and leaves any existing file untouched.
		if (cacheMap == null)
			result = "CANCELLED";
		else
		{
			try
			{
				cacheMap.save(this, filename);
			}
			catch (IOException | IllegalArgumentException e)
			{
				result = "ERROR";
			}
		}
		
		Intent reply = new Intent("com.solvivel.marathigane.AudioCacheSaver.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.solvivel.marathigane.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
