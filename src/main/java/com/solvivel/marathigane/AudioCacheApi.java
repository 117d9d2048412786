/*
 * Declares the listener an audio cache map tells of each state change.
 */
package com.solvivel.marathigane;

/**
 * The audio cache's contract with those who watch its items.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		void onStatusChanged(String key, CacheItem.State state);
	}
}
