/*
 * Drives a player screen against an AudioService and an AudioCacheService that Robolectric
 * creates, with both services' binders wired to bindService. The screen is opened through the
 * launcher button at position 6. Taps on the track list and on previous, next and play/pause are
 * then checked against three things: the service's MediaPlayer data source, its playing state and
 * the now-playing label. A cached file track must play from its local path, while the stream track
 * plays from its URL. Each tap is followed by idling the main looper, so that work posted there
 * runs before the asserts.
 */
package com.solvivel.marathigane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Each test instance gets its own services, and tearDown destroys them. create() runs onCreate
     * before the test hands their binders to the shadow application.
     */
    private final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
    private final ServiceController<AudioCacheService> cacheService = Robolectric.buildService(AudioCacheService.class).create();

    @After
    public void tearDown() {
        // Closes the player screens first, then destroys the services those screens were bound to.
        AudioPlayerScreenTest.closeScreens();
        player.destroy();
        cacheService.destroy();
        // The cache map registration is static and outlives this instance, so it is reset by this
        // screen's cache file name.
        AudioCacheService.registerCacheMap("Audioplayer_1605648955_52604798cc.cache", null);
    }

    @Test
    public void aTapPlaysTheTrackAndTheControlsMoveAndToggleIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = player.get();
        // Any bindService call for this intent now connects to the instance the test holds, so the
        // asserts read the same player that the screen drives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        AudioCacheService cache = cacheService.get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        // Position 6 is the launcher button that LauncherActivityTest shows starting
        // Audioplayer_1605648955_52604798cc.
        AudioPlayerActivity screen = AudioPlayerScreenTest.open(Robolectric.setupActivity(LauncherActivity.class), 6);
        // Runs the services the screen started while opening, before any tap is made.
        AudioPlayerScreenTest.runStartedServices();
        // Index 0 is the file track and index 1 is the stream, which the label asserts show is
        // titled Radio 7.
        String[] urls = app.getResources().getStringArray(R.array.Audioplayer_1605648955_52604798cc_files);
        // The file track is in the screen's cache: it plays from its local file, the stream from its URL.
        cache.setItemFlag(urls[0], true);
        // Read after setItemFlag, because this local path is what the player must open for track
        // 0.
        String local = cache.getItemPath(urls[0]);
        for (String source : new String[] {local, urls[1]}) {
            // Gives each source a 60000 ms duration and a 0 ms preparation delay. The shadow
            // player can only take a data source that has media info registered.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        TextView nowPlaying = screen.findViewById(R.id.player_now_playing);

        // Tapping row 1 picks the stream. Idling the looper then lets the posted prepare and start
        // complete.
        shadowOf((ListView) screen.findViewById(R.id.player_tracks)).performItemClick(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(urls[1]), shadowOf(service.player).getDataSource());
        assertTrue(service.player.isPlaying());
        assertEquals("Playing: Radio 7", nowPlaying.getText().toString());

        // Previous from track 1 lands on track 0, which must open the cached local file rather
        // than urls[0].
        screen.findViewById(R.id.player_previous).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(local), shadowOf(service.player).getDataSource());
        screen.findViewById(R.id.player_next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(urls[1]), shadowOf(service.player).getDataSource());

        // The first tap pauses and turns the label to Paused. The second tap resumes the same
        // track.
        screen.findViewById(R.id.player_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.player.isPlaying());
        assertEquals("Paused: Radio 7", nowPlaying.getText().toString());
        screen.findViewById(R.id.player_play_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.player.isPlaying());
    }
}
