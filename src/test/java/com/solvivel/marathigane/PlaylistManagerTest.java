/*
 * Tests PlaylistManager and the per-screen managers, one for each id in IDS, which are found by
 * reflection. Each request runs through onHandleIntent on a service that Robolectric creates, and
 * the local broadcasts it sends are collected. Every manager must report a missing file, expand
 * its screen's resource arrays into the current playlist, save it, hand the same tracks to
 * AudioService and load them back. PlaylistManager is further checked for stale files, for load,
 * expand and save errors, and for cancels that arrive mid-work. Each broadcast is reduced to its
 * name and STATUS extra, such as PLAYLIST_NOT_LOADED:NOT_FOUND.
 */
package com.solvivel.marathigane;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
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

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * MAIN_ID is handled by PlaylistManager. Every other id is handled by the class Audioplayer_
     * plus the id plus _PlaylistManager, and its resource arrays are named the same way.
     */
    private static final String[] IDS = {"1605559417_32a67709ef", "1605563008_80cc6b8e19",
            "1605580037_6912a68107", "1605581892_2b674039b0", "1605601855_81bd7ef373",
            "1605602582_5d6de0e7ab", "1605648955_52604798cc", "1605821206_a0b00bc59a",
            "1605822439_70e997bda1", "1605823504_554d82b6ee", "1614202696_4b3a353455",
            "1617096832_860da6f9ec"};
    /**
     * Prefix of every extra key the managers read or send, STATUS included.
     */
    private static final String EXTRA = "com.solvivel.marathigane.PlaylistManager.extra.";
    /**
     * The one id served by PlaylistManager itself rather than a per-id class.
     */
    private static final String MAIN_ID = "1605648955_52604798cc";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Records every matching broadcast in arrival order. handle clears the list before each
     * request.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Adding DEFAULT lets broadcasts that carry that category match as well. One filter covers
        // all five names for every id.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String id : IDS) {
            for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix(id) + "broadcast." + name);
            }
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives the test. */
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    @Test
    public void eachManagerLoadsNothingThenExpandsSavesAndLoadsTheTracks() throws Exception {
        for (String id : IDS) {
            Class<?> manager = manager(id);
            String file = id + ".playlist";
            // Managers name their factory and accessors either way, so method accepts both names.
            Intent load = (Intent) method(manager, "createLoadIntent", "newLoadIntent").invoke(null, context, file);
            Method set = method(manager, "setCurrentPlaylist", "setLoadedPlaylist");
            Method get = method(manager, "getCurrentPlaylist", "getLoadedPlaylist");
            // Read with get(null), so this depends on AudioService.playlist being static.
            Field handedToAudioService = AudioService.class.getDeclaredField("playlist");
            handedToAudioService.setAccessible(true);

            // No file exists yet, so the first load reports NOT_FOUND and nothing else. The id is
            // the assert message, so a failure names the screen.
            assertEquals(id, Collections.singletonList("PLAYLIST_NOT_LOADED:NOT_FOUND"), handle(manager, load));
            set.invoke(null, new Playlist(id, "Playlist " + id));
            // Expand fills the playlist set just above. SAVE_AFTER_EXPANDING makes it send
            // PLAYLIST_SAVED as well, after PLAYLIST_EXPANDED.
            assertEquals(id, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expandIntent(id, file)));
            assertEquals(id, tracksOf(id), describe(((Playlist) get.invoke(null)).items));
            // The expanded tracks must also reach AudioService's playlist.
            assertEquals(id, tracksOf(id), describe(((Playlist) handedToAudioService.get(null)).items));

            // Clearing the current playlist means the next load must rebuild both its name and its
            // tracks from the saved file.
            set.invoke(null, (Object) null);
            assertEquals(id, Collections.singletonList("PLAYLIST_LOADED"), handle(manager, load));
            Playlist loaded = (Playlist) get.invoke(null);
            assertEquals("Playlist " + id, loaded.name);
            assertEquals(id, tracksOf(id), describe(loaded.items));
        }
    }

    @Test
    public void staleFileErrorsAndCancelling() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist(MAIN_ID, "main"));
        // Writes main.playlist. The 20 ms sleep then makes the file older than the 10 ms
        // MAX_AGE_MILLISECS below.
        handle(PlaylistManager.class, expandIntent(MAIN_ID, "main.playlist"));
        Thread.sleep(20);
        // Built by hand so that MAX_AGE_MILLISECS can be added.
        Intent stale = new Intent(prefix(MAIN_ID) + "action.LOAD", null, context, PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", "main.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals(Collections.singletonList("PLAYLIST_NOT_LOADED:STALE"), handle(PlaylistManager.class, stale));

        // CancelledWhileWorking sends CANCEL from inside openFileInput, so the load ends as an
        // ERROR broadcast with CANCELLED_LOADING.
        assertEquals(Collections.singletonList("ERROR:CANCELLED_LOADING"),
                handle(CancelledWhileWorking.class, PlaylistManager.createLoadIntent(context, "main.playlist")));

        // An empty file name gives ERROR_LOADING, not NOT_FOUND.
        assertEquals(Collections.singletonList("ERROR:ERROR_LOADING"),
                handle(PlaylistManager.class, PlaylistManager.createLoadIntent(context, "")));
        // With no current playlist, expand reports ERROR_EXPANDING and save reports ERROR_SAVING.
        PlaylistManager.setCurrentPlaylist(null);
        assertEquals(Collections.singletonList("ERROR:ERROR_EXPANDING"),
                handle(PlaylistManager.class, expandIntent(MAIN_ID, "main.playlist")));
        assertEquals(Collections.singletonList("ERROR:ERROR_SAVING"), handle(PlaylistManager.class,
                new Intent(prefix(MAIN_ID) + "action.SAVE").putExtra(EXTRA + "FILENAME", "main.playlist")));

        Playlist unexpanded = new Playlist(MAIN_ID, "main");
        PlaylistManager.setCurrentPlaylist(unexpanded);
        // The cancel arrives while the resource arrays are being read. The current playlist
        // afterwards is the same object and has no tracks.
        assertEquals(Collections.singletonList("ERROR:CANCELLED_EXPANDING"),
                handle(CancelledWhileWorking.class, expandIntent(MAIN_ID, "main.playlist")));
        assertEquals(unexpanded, PlaylistManager.getCurrentPlaylist());
        assertTrue(unexpanded.items.isEmpty());
    }

    @Test
    public void eachManagerReportsAFileWithoutAPlaylistAndACancelBeforeExpandingOnce() throws Exception {
        for (String id : IDS) {
            Class<?> manager = manager(id);
            String file = id + ".broken";
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE))) {
                // A current timestamp followed by a String, so the file is fresh but holds no
                // playlist. Loading it reports ERROR_LOADING under PLAYLIST_NOT_LOADED.
                out.writeLong(System.currentTimeMillis());
                out.writeObject("no playlist");
            }
            Intent load = (Intent) method(manager, "createLoadIntent", "newLoadIntent").invoke(null, context, file);
            assertEquals(id, Collections.singletonList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), handle(manager, load));

            method(manager, "setCurrentPlaylist", "setLoadedPlaylist").invoke(null, new Playlist(id, "Playlist " + id));
            // With cancelFirst, the CANCEL lands before onHandleIntent, so expand reports
            // CANCELLED_EXPANDING and sends no other broadcast.
            assertEquals(id, Collections.singletonList("ERROR:CANCELLED_EXPANDING"), handle(manager, expandIntent(id, file), true));
        }
        // These two managers also keep the last status under STATUS in the shared preferences
        // named by getPreferencesName.
        for (Class<?> manager : new Class<?>[]{PlaylistManager.class, manager("1617096832_860da6f9ec")}) {
            String prefs = (String) method(manager, "getPreferencesName").invoke(null);
            assertEquals("CANCELLED_EXPANDING", context.getSharedPreferences(prefs, Context.MODE_PRIVATE).getString("STATUS", null));
        }
    }

    /**
     * A CANCEL arrives, as from the main thread, while the worker opens the file or reads the
     * resource arrays.
     */
    public static class CancelledWhileWorking extends PlaylistManager {
        private void cancel() {
            // Calls onStartCommand directly with startId 2, as a second start would, while the
            // worker's own call is still running.
            onStartCommand(new Intent(ACTION_CANCEL, null, this, PlaylistManager.class), 0, 2);
        }

        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // Every file read in this class first cancels, then reads as usual.
            cancel();
            return super.openFileInput(name);
        }

        @Override
        public Resources getResources() {
            // Each getStringArray cancels first and then answers from the real resources, so
            // expand sees the cancel while it reads the arrays.
            final Resources base = super.getResources();
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    cancel();
                    return base.getStringArray(id);
                }
            };
        }
    }

    private static String prefix(String id) {
        // Actions are this prefix plus action.X, and broadcasts are this prefix plus broadcast.X.
        // MAIN_ID uses the same form.
        return "com.solvivel.marathigane.Audioplayer_" + id + ".PlaylistManager.";
    }

    private static Class<?> manager(String id) throws ClassNotFoundException {
        return id.equals(MAIN_ID) ? PlaylistManager.class
                : Class.forName("com.solvivel.marathigane.Audioplayer_" + id + "_PlaylistManager");
    }

    /**
     * Returns the first declared method whose name is in names, made accessible. Only declared
     * methods are searched, so inherited ones are not found.
     */
    private static Method method(Class<?> type, String... names) {
        for (Method m : type.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(m.getName())) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError(type.getSimpleName() + " has no " + names[0]);
    }

    private int array(String id, String kind) {
        // Returns 0 when no such array exists.
        return context.getResources().getIdentifier("Audioplayer_" + id + "_" + kind, "array", context.getPackageName());
    }

    /**
     * An expand request carrying the four array ids and the file to save to, with saving turned
     * on.
     */
    private Intent expandIntent(String id, String file) throws ClassNotFoundException {
        return new Intent(prefix(id) + "action.EXPAND", null, context, manager(id))
                .putExtra(EXTRA + "FILES_RES_ID", array(id, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(id, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(id, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(id, "track_types"))
                .putExtra(EXTRA + "FILENAME", file)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Expected tracks, built index by index from the same four arrays as
     * title|path|description|type, to compare with describe.
     */
    private List<String> tracksOf(String id) {
        Resources r = context.getResources();
        String[] files = r.getStringArray(array(id, "files"));
        String[] titles = r.getStringArray(array(id, "titles"));
        String[] descriptions = r.getStringArray(array(id, "descriptions"));
        String[] trackTypes = r.getStringArray(array(id, "track_types"));
        List<String> tracks = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            tracks.add(titles[i] + "|" + files[i] + "|" + descriptions[i] + "|" + trackTypes[i]);
        }
        return tracks;
    }

    private static List<String> describe(List<AudioItem> items) {
        List<String> described = new ArrayList<>();
        for (AudioItem item : items) {
            described.add(item.title + "|" + item.path + "|" + item.description + "|" + item.trackType);
        }
        return described;
    }

    /**
     * Runs one request as the service's worker thread does and returns the broadcasts it sent,
     * each as its name and the status it carries.
     */
    private List<String> handle(Class<?> manager, Intent intent) throws Exception {
        return handle(manager, intent, false);
    }

    /**
     * With cancelFirst, a CANCEL reaches the service before the worker takes up the request.
     */
    @SuppressWarnings("unchecked")
    private List<String> handle(Class<?> manager, Intent intent, boolean cancelFirst) throws Exception {
        broadcasts.clear();
        // create runs onCreate only and never onStartCommand, so onHandleIntent below runs once,
        // on the test thread.
        ServiceController<Service> controller = Robolectric.buildService((Class<Service>) manager, intent).create();
        if (cancelFirst) {
            // Replaces action.X in the request's action with action.CANCEL and delivers it as
            // startId 1.
            controller.get().onStartCommand(new Intent(intent.getAction().replaceFirst("action\\..*", "action.CANCEL")), 0, 1);
        }
        Class<?> declaring = manager;
        // Walks up to the direct IntentService subclass, because method sees only declared methods
        // and the managers under test may sit below that class.
        while (declaring.getSuperclass() != android.app.IntentService.class) {
            declaring = declaring.getSuperclass();
        }
        method(declaring, "onHandleIntent").invoke(controller.get(), intent);
        // The service is destroyed before the looper is idled, so the broadcasts posted there are
        // delivered before the list is read.
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            String status = broadcast.getStringExtra(EXTRA + "STATUS");
            // For example, an action ending in broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND
            // becomes PLAYLIST_NOT_LOADED:NOT_FOUND. Without STATUS, only the name remains.
            sent.add(broadcast.getAction().replaceFirst(".*broadcast\\.", "") + (status == null ? "" : ":" + status));
        }
        return sent;
    }
}
