/*
 * Runs once per process before any activity or service is created, so NetworkUtils and
 * AudioCacheMap are ready when components use them.
 */
package com.solvivel.marathigane;

import android.app.Application;

import java.io.File;

/**
 * Hands the app's context to NetworkUtils and its audio cache folder to AudioCacheMap.
 */
public class MarathiGaneApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		NetworkUtils.init(this);
		AudioCacheMap.setFolder(new File(getFilesDir(), "audio_cache").getAbsolutePath());
	}
}
