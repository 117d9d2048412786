/*
 * Drives the player screens the way a user and the system would. open taps a launcher button and
 * sets up the activity it starts, runStartedServices runs each started IntentService on the test
 * thread until none are left, and shownTitles reads the rows the track list shows. The static
 * helpers are shared with other tests, and opened holds screens across calls so closeScreens can
 * destroy them.
 */
package com.solvivel.marathigane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerScreenTest {
    /** The screens opened by open, destroyed after each test. */
    private static final List<ActivityController<? extends AudioPlayerActivity>> opened = new ArrayList<>();

    /**
     * Destroys the screens opened, so that their receivers leave LocalBroadcastManager, which
     * outlives the test; every test that opens screens calls it after.
     */
    static void closeScreens() {
        opened.forEach(ActivityController::destroy);
        opened.clear();
    }

    @After
    public void tearDown() {
        closeScreens();
    }

    /**
     * Runs the started IntentServices on this thread, as Android would on theirs, delivers their
     * broadcasts and returns their actions' last words (LOAD, EXPAND ...).
     */
    @SuppressWarnings("unchecked")
    static List<String> runStartedServices() throws Exception {
        List<String> actions = new ArrayList<>();
        // Idles first so that services started by posted work or pending broadcasts are queued
        // before the loop reads the queue.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // Each start dequeued is gone; starts of services that are not IntentServices are
                // dropped without running.
                handle((Class<? extends IntentService>) service, intent);
                if (intent.getAction() != null) { // the cache's services have none
                    // Keeps the text after the last dot, so an action ending in .LOAD is listed as
                    // LOAD.
                    actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                }
            }
            // Idling between services lets the broadcasts one service sent start the next, which
            // the loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /** Runs an IntentService's work for intent on this thread, as its worker thread would. */
    static void handle(Class<? extends IntentService> service, Intent intent) throws Exception {
        Method handle = service.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so reflection must make it accessible.
        handle.setAccessible(true);
        // A new service instance is built and created for every intent.
        handle.invoke(Robolectric.buildService(service, intent).create().get(), intent);
    }

    /** Waits up to five seconds for done, letting the main looper run. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Runs 500 rounds of a 10 ms sleep, idling the main looper each time so posted callbacks
        // can run.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Asserting once more makes a timeout fail the test instead of returning quietly.
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen of the launcher's button as a tap on it would. */
    static AudioPlayerActivity open(LauncherActivity launcher, int button) throws Exception {
        LauncherActivityTest.button(launcher, button).performClick();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        // asSubclass throws ClassCastException when the button starts anything but a player
        // screen.
        return open(Class.forName(started.getComponent().getClassName()).asSubclass(AudioPlayerActivity.class), started);
    }

    static AudioPlayerActivity open(Class<? extends AudioPlayerActivity> screen, Intent intent) {
        // setup takes the activity through create, start and resume, so its loading has begun when
        // open returns.
        opened.add(Robolectric.buildActivity(screen, intent).setup());
        return opened.get(opened.size() - 1).get();
    }

    static List<String> shownTitles(AudioPlayerActivity screen) {
        ListAdapter tracks = ((ListView) screen.findViewById(R.id.player_tracks)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tracks.getCount(); i++) {
            // The adapter builds each row with no view to reuse, and the title is read from its
            // text1.
            titles.add(((TextView) tracks.getView(i, null, null).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }

    @Test
    public void everyScreenListsItsTracksExpandedFirstAndLoadedLater() throws Exception {
        LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
        Resources resources = launcher.getResources();
        // Twelve launcher buttons, each opening one screen.
        for (int button = 0; button < 12; button++) {
            AudioPlayerActivity first = open(launcher, button);
            String name = first.getClass().getSimpleName();
            assertEquals(resources.getString(resources.getIdentifier(name + "_title", "string", launcher.getPackageName())), first.getTitle().toString());
            // With no saved playlist, the first open loads, finds nothing, and expands from the
            // resource arrays.
            assertEquals(Arrays.asList("LOAD", "EXPAND"), runStartedServices());
            List<String> titles = Arrays.asList(resources.getStringArray(resources.getIdentifier(name + "_titles", "array", launcher.getPackageName())));
            assertEquals(titles, shownTitles(first));

            AudioPlayerActivity second = open(launcher, button);
            // The second open of the same screen finds the stored playlist and only loads.
            assertEquals(Arrays.asList("LOAD"), runStartedServices());
            assertEquals(titles, shownTitles(second));
        }
    }

    @Test
    public void anUnreadableSavedPlaylistIsReportedNotExpanded() throws Exception {
        // Writes one byte under the first screen's playlist file name, which the loader cannot
        // read.
        try (FileOutputStream garbage = RuntimeEnvironment.getApplication().openFileOutput("Audioplayer_1605559417_32a67709ef.playlist", 0)) {
            garbage.write(1);
        }
        AudioPlayerActivity screen = open(Robolectric.setupActivity(LauncherActivity.class), 0);
        // The load fails, so no expand follows and the screen shows the not-loaded message.
        assertEquals(Arrays.asList("LOAD"), runStartedServices());
        assertEquals(screen.getString(R.string.player_not_loaded), ((TextView) screen.findViewById(R.id.player_message)).getText().toString());
    }
}
