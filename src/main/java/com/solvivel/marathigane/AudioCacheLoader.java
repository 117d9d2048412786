/*
 * Runs one request at a time on the IntentService worker thread: reads a saved cache map, hands it
 * to AudioCacheService, then replies with a local broadcast whose action ends in the outcome.
 */
package com.solvivel.marathigane;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved as FILENAME in the app's private files, registers it under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR, with
 * MERGE_AND_DELETE echoed back.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.solvivel.marathigane.extra.FILENAME");
		String result = "LOADED";
		try
		{
			// Registration happens only when the whole file was read, so a failed read leaves any
			// registered map as it was.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
		}
		catch (FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch (IOException | IllegalArgumentException e)
		{
			result = "ERROR";
		}
		
		Intent reply = new Intent("com.solvivel.marathigane.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra("com.solvivel.marathigane.extra.FILENAME", filename);
		// An absent flag is echoed back as false.
		reply.putExtra("com.solvivel.marathigane.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.solvivel.marathigane.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
