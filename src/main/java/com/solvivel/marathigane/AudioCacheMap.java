/*
 * Keeps cached audio items keyed by URI in an access-ordered LinkedHashMap whose removeEldestEntry
 * enforces the capacity. item() creates entries on demand, and every setter goes through it, so
 * writing to an unknown key adds it and can evict another. Reads go through getItem, which never
 * adds anything. load and save share a binary format field by field, so both must change together.
 */
package com.solvivel.marathigane;

import android.content.Context;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: items by URI in least-recently-used order. Past its capacity the least
 * recently used item is dropped, its local copy deleted and the DeleteListener told. Each state
 * change goes to the StatusListener. Synchronized, as the saver, loader and updater use maps on
 * their worker threads.
 */
public final class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDelete(String fromUri, String path, boolean success);
	}
	
	// Capacity 0: every item added is dropped at once, so this map stays empty.
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
	
	/**
	 * This is static and shared by every map. item() reads it at the moment it creates an entry,
	 * so setFolder must run before items are added, or their paths point elsewhere.
	 */
	private static String folder = "";
	
	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;
	private final int capacity;
	/**
	 * The third constructor argument, true, selects access order. get and put move an entry to the
	 * end, so the eldest entry is the least recently used one; containsKey does not reorder.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
	{
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
		{
			// With capacity 2, the third distinct put makes size() 3, and the eldest entry goes.
			// With capacity 0, every put removes the entry just added.
			if (size() <= capacity)
				return false;
			CacheItem item = eldest.getValue();
			// Only a flagged item with a non-empty path has its file deleted. An unflagged item is
			// dropped without touching the disk or telling the listener.
			if (item.flag && (item.path.length() > 0))
			{
				File file = new File(item.path);
				// A file that is already gone counts as a successful delete.
				boolean success = !file.exists() || file.delete();
				if (deleteListener != null)
					deleteListener.onDelete(eldest.getKey(), item.path, success);
			}
			return true;
		}
	};
	
	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}
	
	static void setFolder(String path)
	{
		folder = path;
	}
	
	/** The folder that holds the local copies. */
	public String getPath()
	{
		return folder;
	}
	
	// The item under key, made with its local path in the cache folder if it is missing.
	private CacheItem item(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			// The key's hash in hex plus the file name guessed from the URI gives two URIs with
			// the same guessed name different local files.
			item.path = new File(folder, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getAbsolutePath();
			// This put can evict the least recently used item.
			items.put(key, item);
		}
		return item;
	}
	
	public synchronized boolean hasItem(String key)
	{
		return items.containsKey(key);
	}
	
	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// A missing key yields CacheItem.empty() and is not added, so lookups never grow the map
		// or evict anything.
		return (item != null) ? item : CacheItem.empty();
	}
	
	public synchronized CacheItem.State getState(String key)
	{
		return getItem(key).state;
	}
	
	public synchronized boolean isCached(String key)
	{
		return getItem(key).flag;
	}
	
	public synchronized String getItemPath(String key)
	{
		return getItem(key).path;
	}
	
	public synchronized String getItemTempPath(String key)
	{
		return getItem(key).tempPath;
	}
	
	/** The name HttpDownloader writes to before the download is complete. */
	public synchronized String createTempPath(String key)
	{
		// This creates the item if it is missing, so asking for a temp path registers the key.
		return item(key).path + ".part";
	}
	
	public synchronized void setItemTempPath(String key, String tempPath)
	{
		item(key).tempPath = tempPath;
	}
	
	public synchronized void setItemSize(String key, int size)
	{
		item(key).size = size;
	}
	
	public synchronized void setItemFlag(String key, boolean flag)
	{
		item(key).flag = flag;
	}
	
	public synchronized void setItemState(String key, CacheItem.State state)
	{
		CacheItem item = item(key);
		// The listener hears only real changes; setting the same state again is silent.
		if (item.state != state)
		{
			item.state = state;
			// The listener runs while this map's lock is held, on the caller's thread.
			if (statusListener != null)
				statusListener.onStatusChanged(key, state);
		}
	}
	
	public synchronized void setItemSizeAndState(String key, int size, CacheItem.State state)
	{
		setItemSize(key, size);
		setItemState(key, state);
	}
	
	/** Records a finished download of key into path. */
	public synchronized void markDownloaded(String key, String path)
	{
		// The given path replaces the one derived from the folder, so a downloaded file may lie
		// outside it.
		item(key).path = path;
		setItemFlag(key, true);
		setItemState(key, CacheItem.State.DOWNLOADED);
	}
	
	/** Adds the items of other, which replace items under the same URI, as the most recently used. */
	public void mergeFrom(AudioCacheMap other)
	{
		Map<String, CacheItem> copy;
		// The copy is taken under other's lock and put in under this map's lock, and the two locks
		// are never held together. Two maps merging into each other therefore cannot deadlock. The
		// copy is shallow, so both maps then share the same CacheItem objects.
		synchronized (other)
		{
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this)
		{
			// Each put moves its key to the end and can evict this map's own least recently used
			// items, which deletes their flagged files.
			items.putAll(copy);
		}
	}
	
	/** Reads the map saved under filename in the app's private files. */
	static AudioCacheMap load(Context context, String filename) throws IOException
	{
		// A loaded map has no delete or status listener, so evictions during loading delete files
		// silently.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		try (DataInputStream data = new DataInputStream(context.openFileInput(filename)))
		{
			// A count of zero or less yields an empty map.
			for (int count = data.readInt(); count > 0; --count)
			{
				String key = data.readUTF();
				CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException on an unknown name, and the loader and
				// updater report that as ERROR.
				item.state = CacheItem.State.valueOf(data.readUTF());
				// A download that was under way when the map was saved is not running any more.
				if ((item.state == CacheItem.State.QUEUED) || (item.state == CacheItem.State.DOWNLOADING))
					item.state = CacheItem.State.READY;
				item.size = data.readInt();
				item.path = data.readUTF();
				item.tempPath = data.readUTF();
				item.flag = data.readBoolean();
				// Entries are put in saved order, oldest first, which restores the recency order.
				// If the file holds more than the capacity, the oldest entries are evicted as they
				// load.
				map.items.put(key, item);
			}
		}
		return map;
	}
	
	/** Writes the map under filename in the app's private files, least recently used first. */
	synchronized void save(Context context, String filename) throws IOException
	{
		try (DataOutputStream data = new DataOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
		{
			// The layout is a count, then for each item its key, state name, size, path, temp path
			// and flag, in the order load reads them.
			data.writeInt(items.size());
			// Iterating the entry set does not change the access order.
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				data.writeUTF(entry.getKey());
				data.writeUTF(item.state.name());
				data.writeInt(item.size);
				data.writeUTF(item.path);
				data.writeUTF(item.tempPath);
				data.writeBoolean(item.flag);
			}
		}
	}
}
