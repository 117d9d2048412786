/*
 * Holds a playlist as a plain serializable object, along with two helpers that produce one.
 * PlaylistLoader reads or writes it with Java serialization. PlaylistExpander fills items from
 * parallel resource arrays and then copies its fields into a fresh Playlist. Both helpers track a
 * volatile state that a cancel from another thread can freeze at CANCELLED, and callers check that
 * state before taking the result.
 */
package com.solvivel.marathigane;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the metadata the playlist managers carry over when they expand it.
 */
public class Playlist implements Serializable {
    /**
     * Kept fixed so files written by save stay readable by load after compatible changes to the
     * fields.
     */
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    /**
     * AudioItem must be serializable too, since writeObject writes this list along with the
     * playlist.
     */
    public List<AudioItem> items = new ArrayList<>();

    public String description;
    public String artwork;
    public String author;
    public String category;
    public String genre;
    public String language;
    public String version;
    public String uri;
    public String displayName;
    public String audioSource;
    public String options;
    public String extras;
    public String basePath;
    public String downloadPath;
    public String cachePath;
    public String imagePath;
    public int currentTrack;
    public long position;
    public int[] playOrder;
    public int repeatMode;
    public boolean shuffled;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads and writes a playlist file in the app's private files: the save time, then the
     * serialized playlist. Another thread cancels it by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel written by another thread is seen by the reading or writing
         * thread between steps.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Save time of the playlist in milliseconds, read by load and set by save.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when the file is absent and IOException when it can't be
         * read; a file that holds no playlist makes the loader fail.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts never opens the file.
            if (!advance(LoaderState.RUNNING)) {
                return;
            }
            try (InputStream file = context.openFileInput(filename);
                 ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(file))) {
                // The timestamp comes first in the file, so it is read even when the cancel check
                // below then skips the playlist.
                timestamp = in.readLong();
                // A cancel here leaves state at CANCELLED and playlist untouched.
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                // Throws ClassCastException when the stored object is not a Playlist. An
                // unreadable stream instead throws an IOException, which leaves state at RUNNING
                // and reaches the caller.
                playlist = (Playlist) in.readObject();
                advance(LoaderState.DONE);
            } catch (ClassNotFoundException | ClassCastException e) {
                advance(LoaderState.FAILED);
            }
        }

        /**
         * Stamps the playlist with the current time and writes it, replacing the file.
         */
        public void save(Context context, String filename) throws IOException {
            advance(LoaderState.RUNNING);
            timestamp = System.currentTimeMillis();
            // MODE_PRIVATE replaces any existing file; if writing throws, state stays RUNNING and
            // the exception propagates.
            try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                out.writeObject(playlist);
            }
            advance(LoaderState.DONE);
        }

        /**
         * Null until a load finishes reading, unless the loader was built with a playlist.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * A cancelled loader stays cancelled.
         */
        private boolean advance(LoaderState next) {
            // Every transition goes through here, so once CANCELLED no later step can report DONE
            // or FAILED.
            if (state == LoaderState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist's tracks from four parallel arrays of files, titles, descriptions and
     * track types. The metadata set on the expander is kept on the playlist that build returns.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Declared here rather than on Playlist, so build's field copy leaves it out.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(String id, String name) {
            super(id, name);
        }

        /**
         * Arrays of different lengths make the expansion fail.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Cancelled before starting, so no items are added.
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // For example, three files with two titles sets FAILED before any item is added, so
            // build returns null.
            if (titles.length != files.length || descriptions.length != files.length || trackTypes.length != files.length) {
                state = PlaylistLoader.LoaderState.FAILED;
                return this;
            }
            // Checked on every item, so a cancel partway through leaves a partial items list and
            // CANCELLED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // AudioItem takes the title first and the file second. A second expand appends to
                // the items already there.
                items.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return this;
        }

        /**
         * Returns the expanded playlist, or null unless the expansion finished.
         */
        public Playlist build() {
            if (state != PlaylistLoader.LoaderState.DONE) {
                return null;
            }
            // The copy is a plain Playlist, not a PlaylistExpander, so saving it writes none of
            // the expander's own fields.
            Playlist playlist = new Playlist(id, name);
            try {
                // Only Playlist's own fields are read, including id and name again. References are
                // copied, so the built playlist shares the expander's items list and playOrder
                // array.
                for (Field field : Playlist.class.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.set(playlist, field.get(this));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
