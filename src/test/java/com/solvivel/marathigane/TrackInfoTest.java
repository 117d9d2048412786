/*
 * Opens each generated player screen by class name, calls showTrackInfo with a track served by a
 * fresh StubAudioServer, and checks the parsed tag fields and the dialog text. File tracks are
 * fetched in the background, so the test polls infoReady before it asserts. Stream tracks show at
 * once with empty tag fields, and a missing file ends in a toast. The ID3v1 reader is also tested
 * directly against stub files and a temporary file. Each test gets its own server, which is
 * stopped afterwards together with the open screens.
 */
package com.solvivel.marathigane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Track info on the player screens, against stubs/audio served in the JVM, and the ID3v1 reader. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Each id is appended to "Audioplayer_" to name a screen class, and the first test runs
     * against all of them.
     */
    private static final String[] SCREENS = {"1605559417_32a67709ef", "1605563008_80cc6b8e19", "1605580037_6912a68107",
            "1605581892_2b674039b0", "1605601855_81bd7ef373", "1605602582_5d6de0e7ab", "1605648955_52604798cc",
            "1605821206_a0b00bc59a", "1605822439_70e997bda1", "1605823504_554d82b6ee", "1614202696_4b3a353455",
            "1617096832_860da6f9ec"};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StubAudioServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubAudioServer();
    }

    @After
    public void tearDown() {
        server.stop();
        AudioPlayerScreenTest.closeScreens();
    }

    private AudioPlayerActivity open(String id) throws Exception {
        // asSubclass throws if the named class does not extend AudioPlayerActivity, so a wrong id
        // fails the test instead of being skipped.
        return AudioPlayerScreenTest.open(Class.forName("com.solvivel.marathigane.Audioplayer_" + id)
                .asSubclass(AudioPlayerActivity.class), null);
    }

    private static String shownInfo() {
        // Takes the most recent dialog and requires it to still be showing before its message is
        // read.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void eachScreenShowsTheTagOfAFileTrack() throws Exception {
        for (String id : SCREENS) {
            AudioPlayerActivity screen = open(id);
            // The "file" type makes the screen fetch the URL in the background, hence the await on
            // infoReady.
            screen.showTrackInfo(new AudioItem("Song 1", server.url("song1.mp3"), "Marathi song 1", "file"));
            AudioPlayerScreenTest.await(() -> screen.infoReady);
            // The screen id is the assertion message, so a failure names the screen. The comment
            // field is expected to be empty.
            assertEquals(id, Arrays.asList("Artist One", "Album One", "2001", ""),
                    Arrays.asList(screen.infoArtist, screen.infoAlbum, screen.infoYear, screen.infoComment));
            // The format arguments are title, artist, album, year, comment and URL, in that order.
            assertEquals(screen.getString(R.string.trackinfo_text, "Song 1", "Artist One", "Album One", "2001", "", server.url("song1.mp3")), shownInfo());
            // The copy fetched for reading is gone once read.
            assertEquals(0, screen.getCacheDir().list((dir, name) -> name.startsWith("trackinfo")).length);
        }
    }

    @Test
    public void aStreamTrackShowsTitleAndPathOnly() throws Exception {
        AudioPlayerActivity screen = open(SCREENS[1]);
        screen.showTrackInfo(new AudioItem("Radio 1", server.url("radio.mp3"), "Live radio", "stream"));
        // No await is needed here, because a stream track is ready as soon as showTrackInfo
        // returns, with no fetch.
        assertTrue(screen.infoReady);
        assertEquals(screen.getString(R.string.trackinfo_text, "Radio 1", "", "", "", "", server.url("radio.mp3")), shownInfo());
    }

    @Test
    public void aFailedFetchShowsTheToast() throws Exception {
        AudioPlayerActivity screen = open(SCREENS[8]);
        // gone.mp3 does not exist under stubs/audio, so the server answers 404.
        screen.showTrackInfo(new AudioItem("Gone", server.url("gone.mp3"), "", "file"));
        AudioPlayerScreenTest.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.downloadMessage.contains("404"));
        assertFalse(screen.infoReady);
    }

    /**
     * The file is created in the rule's temporary folder, which is removed after the test.
     */
    private File file(byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void theId3v1ReaderReadsATagAndNothingElse() throws Exception {
        TrackInfo tagged = TrackInfo.read(new File("stubs/audio/song2.mp3"));
        assertNotNull(tagged);
        assertEquals(Arrays.asList("Artist Two", "Album Two", "2002"), Arrays.asList(tagged.artist, tagged.album, tagged.year));
        // song3.mp3 has no tag, so read returns null.
        assertNull(TrackInfo.read(new File("stubs/audio/song3.mp3")));
        // These 9 bytes start with "TAG" but are far shorter than the 128-byte ID3v1 trailer, so
        // they must not be read as a tag.
        assertNull(TrackInfo.read(file("TAG short".getBytes("ISO-8859-1"))));
    }
}
