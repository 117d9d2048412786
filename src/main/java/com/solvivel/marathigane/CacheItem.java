/*
 * Mutable per-URI cache record; a new item starts as READY with size 0, empty paths and flag
 * false.
 */
package com.solvivel.marathigane;

/**
 * One entry of an AudioCacheMap: the state of a URI's download, its size, the path of its local
 * copy, the temporary path used while downloading, and the flag that says the copy is in place.
 */
public final class CacheItem
{
	public enum State
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}
	
	public State state = State.READY;
	public int size;
	public String path = "";
	public String tempPath = "";
	public boolean flag;
	
	/**
	 * Returns a new instance on every call, never a shared one.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
