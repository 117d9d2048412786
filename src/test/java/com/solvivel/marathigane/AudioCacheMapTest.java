/*
 * Drives AudioCacheMap through its own methods, with listeners that log every deletion and state
 * change into events, then compares those logs and the files on disk. download creates an empty
 * file under the map's path and marks it downloaded, giving a cached entry without a transfer.
 */
package com.solvivel.marathigane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The cache map's rules: least-recently-used eviction past capacity, merge, state changes. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> events = new ArrayList<>();

    private AudioCacheMap map(int capacity) {
        // Each deletion is logged as "deleted", the key and whether it succeeded, in the order the
        // map calls back.
        AudioCacheMap map = new AudioCacheMap(capacity, (uri, path, success) -> events.add("deleted " + uri + " " + success));
        map.statusListener = (key, state) -> events.add(key + " " + state);
        return map;
    }

    private String download(AudioCacheMap map, String key) throws Exception {
        File file = new File(map.getPath(), key);
        file.getParentFile().mkdirs();
        file.createNewFile();
        map.markDownloaded(key, file.getPath());
        return file.getPath();
    }

    @Test
    public void pastCapacityLeastRecentlyUsedFileIsDeleted() throws Exception {
        AudioCacheMap map = map(2);
        String a = download(map, "a");
        String b = download(map, "b");
        assertTrue(map.isCached("a")); // a is now used more recently than b
        events.clear();
        // Adding a third item to a map of capacity two evicts b, and its deletion is logged before
        // c's new state.
        map.setItemState("c", CacheItem.State.QUEUED);
        assertEquals(List.of("deleted b true", "c QUEUED"), events);
        assertFalse(map.hasItem("b"));
        assertFalse(new File(b).exists());
        assertTrue(new File(a).exists());
    }

    @Test
    public void mergeReplacesSameUriAndAddsTheRest() throws Exception {
        AudioCacheMap map = map(8);
        download(map, "a");
        // b is in both maps, so other's QUEUED replaces this map's ERROR; a is only in this map
        // and c only in the other.
        map.setItemState("b", CacheItem.State.ERROR);
        AudioCacheMap other = map(8);
        other.setItemState("b", CacheItem.State.QUEUED);
        other.setItemState("c", CacheItem.State.CANCELLED);
        map.mergeFrom(other);
        assertTrue(map.isCached("a"));
        assertEquals(CacheItem.State.QUEUED, map.getState("b"));
        assertEquals(CacheItem.State.CANCELLED, map.getState("c"));
    }

    @Test
    public void onlyStateChangesAreReported() {
        AudioCacheMap map = map(8);
        map.setItemState("a", CacheItem.State.QUEUED);
        // The repeated QUEUED and the flag change are not logged; a key never added reads READY
        // yet is not an item.
        map.setItemState("a", CacheItem.State.QUEUED);
        map.setItemFlag("a", true);
        map.setItemSizeAndState("a", 10, CacheItem.State.DOWNLOADING);
        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), events);
        assertEquals(CacheItem.State.READY, map.getState("missing"));
        assertFalse(map.hasItem("missing"));
    }

    @Test
    public void loadingEndsDownloadsThatWereUnderWay() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap map = map(8);
        String a = download(map, "a");
        map.setItemState("b", CacheItem.State.DOWNLOADING);
        map.save(app, "saved");
        // After a reload, the finished entry keeps its path and DOWNLOADED, while the one marked
        // DOWNLOADING comes back READY.
        AudioCacheMap loaded = AudioCacheMap.load(app, "saved");
        assertEquals(a, loaded.getItemPath("a"));
        assertEquals(CacheItem.State.DOWNLOADED, loaded.getState("a"));
        assertEquals(CacheItem.State.READY, loaded.getState("b"));
    }
}
