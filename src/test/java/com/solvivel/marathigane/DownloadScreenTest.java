/*
 * Saves a one-track playlist under the screen's name, with its file track pointing at a local
 * server. It then opens that screen with an AudioCacheService bound in, downloads the track from
 * the long-press menu and deletes it again. After the download, the row's description gains a
 * downloaded suffix, the file sits in files/audio_cache holding the served bytes, and the screen's
 * cache map on disk lists the URL. After the delete, the flag, the file and the suffix are all
 * gone.
 */
package com.solvivel.marathigane;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Download and Delete download from a player screen's track menu, against stubs/audio served in the JVM. */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    /**
     * The playlist and cache file names are derived from this as NAME.playlist and NAME.cache.
     */
    private static final String NAME = "Audioplayer_1605559417_32a67709ef";

    private final Application app = RuntimeEnvironment.getApplication();
    private StubAudioServer server;
    private ServiceController<AudioCacheService> cache;

    @After
    public void tearDown() {
        AudioPlayerScreenTest.closeScreens();
        cache.destroy();
        server.stop();
        AudioCacheService.registerCacheMap(NAME + ".cache", null);
    }

    /** Chooses the menu entry titled title of the list's first track, as a long press and a tap would. */
    private static void choose(ListView list, int title) {
        // Opens the context menu for the first row. That row exists only after the caller's
        // populateItems.
        list.showContextMenuForChild(list.getChildAt(0));
        // The context menu shows up as the latest AlertDialog.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            // Entries are matched by their displayed text against the string resource, so the menu
            // order does not matter.
            if (menu.getListView().getAdapter().getItem(i).toString().equals(list.getContext().getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
    }

    @Test
    public void downloadFromTheTrackMenuFillsTheCacheAndDeleteEmptiesIt() throws Exception {
        server = new StubAudioServer();
        String url = server.url("song1.mp3");
        // The screen's saved playlist, its file track on this test's server.
        Playlist playlist = new Playlist(NAME, "Marathi Songs 1");
        playlist.items.add(new AudioItem("Song 1", url, "Marathi song 1", "file"));
        // Saved before the screen opens, so the file already exists when the screen starts.
        new Playlist.PlaylistLoader(playlist).save(app, NAME + ".playlist");
        cache = Robolectric.buildService(AudioCacheService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        ListView list = AudioPlayerScreenTest.open(Audioplayer_1605559417_32a67709ef.class, null).findViewById(R.id.player_tracks);
        AudioPlayerScreenTest.runStartedServices();
        // Makes the list create its child rows, so that getChildAt(0) is not null.
        shadowOf(list).populateItems();

        choose(list, R.string.player_download);
        AudioPlayerScreenTest.runStartedServices(); // FileDownloader, then AudioCacheSaver
        shadowOf(list).populateItems();
        // text2 holds the description, and the suffix marks the track as cached.
        assertEquals("Marathi song 1 · downloaded", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
        File file = new File(cache.get().getItemPath(url));
        // The downloaded file must sit directly in audio_cache under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/audio/song1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        // Loads the map fresh from NAME.cache, which shows it was written to disk and not only
        // held in memory.
        assertTrue(AudioCacheMap.load(app, NAME + ".cache").isCached(url));

        choose(list, R.string.player_delete_download);
        // Delete does not finish within the click. The loop polls up to 500 times at 10 ms, about
        // 5 seconds, and idles the main looper each round until the flag clears.
        for (int i = 0; i < 500 && cache.get().isCached(url); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Rows are rebuilt, so the text below reflects the state after the delete.
        shadowOf(list).populateItems();
        assertFalse(cache.get().isCached(url));
        assertFalse(file.exists());
        assertEquals("Marathi song 1", ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString());
    }
}
