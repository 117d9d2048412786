/*
 * Binds AudioCacheService in-process and runs each IntentService it starts on the test thread, one
 * start at a time, so every step of a download, cancel, delete, save or load happens in a fixed
 * order. Broadcasts from the cache and the downloader are collected in broadcasts. The main looper
 * is idled after each service so posted work and local broadcasts are delivered before the
 * assertions. Each test starts from a switched-in cache whose first load found no file.
 */
package com.solvivel.marathigane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The audio cache service with its downloader, saver, loader and updater, against stubs/audio served in the JVM. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name that the cache and the downloader use.
     */
    private static final String P = "com.solvivel.marathigane.";
    private static final String NAME = "Audioplayer_1605559417_32a67709ef.cache";

    private StubAudioServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private String url;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new StubAudioServer();
        app = RuntimeEnvironment.getApplication();
        // The first screen's file track, on the port of this test's server.
        url = server.url(app.getResources().getStringArray(R.array.Audioplayer_1605559417_32a67709ef_files)[0]);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // The downloader's CANCELLED is collected too, because the cancel test counts it.
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = bind();
        // Switching starts an AudioCacheLoader; running it here keeps it out of the starts each
        // test takes with next.
        service.switchCache(NAME);
        run(AudioCacheLoader.class); // FILE_NOT_FOUND on first use
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @After
    public void tearDown() {
        // LocalBroadcastManager is a static instance that outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop();
        // Clearing the registry for every name a test uses keeps one test's map from being found
        // by the next.
        for (String name : new String[] {NAME, "old", "other"})
            AudioCacheService.registerCacheMap(name, null);
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // onBind is called directly, with no ServiceConnection; the cast relies on the service
        // returning a LocalBinder.
        return ((LocalBinder<AudioCacheService>) controller.get().onBind(null)).getService();
    }

    /** The next start of service cls, skipping the starts of other services. */
    private Intent next(Class<?> cls) {
        Intent intent;
        do {
            // Each call dequeues a start, so skipped starts are lost and a missing start fails the
            // assertion.
            intent = shadowOf(app).getNextStartedService();
            assertNotNull(cls.getSimpleName() + " not started", intent);
        } while (!intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    private void run(Class<? extends IntentService> cls) throws Exception {
        Intent intent = next(cls);
        AudioPlayerScreenTest.handle(cls, intent);
        // Delivers what the service posted and the local broadcasts it sent, which
        // LocalBroadcastManager hands out through the main looper.
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--)
            if (broadcasts.get(i).getAction().equals(P + "AudioCache.broadcast." + action))
                return broadcasts.get(i);
        return null;
    }

    private CacheItem.State state() {
        // An unknown URL still gives an item; the delete test reads its state as READY.
        return service.getCacheItem(url).state;
    }

    @Test
    public void downloadIsCachedSavedAndLoadedAgain() throws Exception {
        assertTrue(service.downloadFile(url));
        // downloadFile started a FileDownloader. Running it writes the file and, through the
        // broadcasts delivered on idle, starts the saver that runs next.
        run(FileDownloader.class);
        File file = new File(service.getItemPath(url));
        assertEquals(new File(service.getCachePath()), file.getParentFile());
        // The stub serves stubs/audio/song1.mp3 for this URL byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/song1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.State.DOWNLOADED, state());
        assertEquals(file.getPath(), last("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        run(AudioCacheSaver.class);
        assertEquals(NAME, last("SAVED").getStringExtra(P + "extra.FILENAME"));

        // Destroying the service and clearing its map leaves only the saved file, so the reload
        // must come from disk.
        controller.destroy();
        AudioCacheService.registerCacheMap(NAME, null); // a new process holds no map
        service = bind();
        service.switchCache(NAME);
        run(AudioCacheLoader.class);
        assertEquals(NAME, last("LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isCached(url));
        assertEquals(file.getPath(), service.getItemPath(url));
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        // The stub server holds the transfer until the countDown below, so the cancel lands while
        // the download runs.
        server.hold = new CountDownLatch(1);
        service.downloadFile(url);
        Intent request = next(FileDownloader.class);
        // Delivering the request through startCommand runs the download on the IntentService's own
        // worker rather than this thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, request).create().startCommand(0, 1);
        AudioPlayerScreenTest.await(() -> state() == CacheItem.State.DOWNLOADING);
        service.cancelDownload(url);
        // cancelDownload started a second FileDownloader request; delivered as start 2, it makes
        // the downloader stop itself.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy(); // what the system does on stopSelf
        idle();
        // The item turns CANCELLED once the stopped downloader is destroyed, while the held
        // transfer is still waiting.
        assertEquals(CacheItem.State.CANCELLED, state());
        server.hold.countDown();
        // The running download stops and reports CANCELLED too.
        AudioPlayerScreenTest.await(() -> broadcasts.stream().filter(i -> i.getAction().equals(P + "FileDownloader.broadcast.CANCELLED")).count() == 2);
        assertEquals(CacheItem.State.CANCELLED, state());
        assertFalse(service.isCached(url));
        // Neither the finished file nor its .part file may remain.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertFalse(new File(service.getItemPath(url) + ".part").exists());
    }

    @Test
    public void deleteRemovesFileAndItem() throws Exception {
        service.downloadFile(url);
        run(FileDownloader.class);
        File file = new File(service.getItemPath(url));
        assertTrue(service.deleteCache(url));
        // Deletion completes off the test thread, so the test waits for DELETED.
        AudioPlayerScreenTest.await(() -> last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.State.READY, state());
    }

    @Test
    public void missingUrlEndsInErrorWithMessage() throws Exception {
        // A name the stub server lacks; its 404 status reaches the ERROR broadcast.
        url = url.replace("song1.mp3", "missing.mp3");
        service.downloadFile(url);
        run(FileDownloader.class);
        assertEquals(CacheItem.State.ERROR, state());
        assertTrue(last("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
        assertFalse(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void requestForCachedItemLeavesNoForegroundNotification() throws Exception {
        service.downloadFile(url);
        run(FileDownloader.class);
        // The second request finds the item cached and returns true again, and the foreground
        // notification is stopped rather than left up.
        assertTrue(service.downloadFile(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failureAfterCacheSwitchStillEndsTheDownload() throws Exception {
        url = url.replace("song1.mp3", "missing.mp3");
        service.downloadFile(url);
        Intent request = next(FileDownloader.class);
        // The switch comes after the request was taken but before it runs, so the failure arrives
        // for a cache that is no longer active.
        service.switchCache("other");
        AudioPlayerScreenTest.handle(FileDownloader.class, request);
        idle();
        // Even so, the pending mark and the foreground state both end.
        assertFalse(service.isPendingDownload(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelForNoRunningDownloadIsNoDownload() throws Exception {
        service.downloadFile(url);
        // The first request is dequeued but never run, so no download is under way when the cancel
        // arrives.
        next(FileDownloader.class);
        service.cancelDownload(url);
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        // A fresh downloader receives only the cancel, as start 1, and stops itself with that id.
        downloader.withIntent(next(FileDownloader.class)).startCommand(0, 1);
        AudioPlayerScreenTest.await(() -> shadowOf(downloader.get()).getStopSelfId() == 1);
        idle();
        // The item stays QUEUED, because a cancel with nothing running does not mark it CANCELLED.
        assertEquals(CacheItem.State.QUEUED, state());
    }

    @Test
    public void firstSwitchKeepsItemsHeldSoFar() throws Exception {
        controller.destroy();
        // A fresh service with no registered map, as in a new process.
        AudioCacheService.registerCacheMap(NAME, null);
        service = bind();
        // Set before the service's first switch; the switch keeps it rather than replacing the
        // map.
        service.setItemState(url, CacheItem.State.READY);
        service.switchCache(NAME);
        assertTrue(service.hasItem(url));
    }

    @Test
    public void mergeAndDeleteFoldsOldCacheIntoActive() throws Exception {
        // A map of capacity 8 with no eviction listener, written under the name old.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.markDownloaded("http://localhost:8765/song2.mp3", "/data/song2.mp3");
        old.save(app, "old");
        // Merging starts a loader for old. After it runs, the item is in the active cache, and
        // old's file is removed asynchronously.
        service.mergeAndDeleteCache("old");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached("http://localhost:8765/song2.mp3"));
        assertEquals("old", last("LOADED").getStringExtra(P + "extra.FILENAME"));
        AudioPlayerScreenTest.await(() -> !app.getFileStreamPath("old").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
    }

    @Test
    public void downloadedForInactiveCacheIsWrittenByUpdater() throws Exception {
        // A downloader's DOWNLOADED broadcast naming cache other, which is not the active one.
        Intent done = new Intent(P + "FileDownloader.broadcast.DOWNLOADED");
        done.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "other");
        done.putExtra(P + "extra.FROM_URI", url);
        done.putExtra(P + "extra.TO_PATH", "/data/song1.mp3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(done);
        idle();
        // The active map ignores it, and the service starts an AudioCacheUpdater that writes the
        // entry into other's saved file.
        assertFalse(service.hasItem(url));
        run(AudioCacheUpdater.class);
        AudioCacheMap other = AudioCacheMap.load(app, "other");
        assertTrue(other.isCached(url));
        assertEquals("/data/song1.mp3", other.getItemPath(url));
        assertEquals(url, last("DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
    }
}
