/*
 * A serializable track record that playlists carry; its fields are public and set once by the
 * constructor.
 */
package com.solvivel.marathigane;

import java.io.Serializable;

/**
 * One track of a playlist. The track type is "file" for a file fetched over HTTP or "stream" for
 * a stream.
 */
public class AudioItem implements Serializable {
    /**
     * This fixes the serialized form's version, so saved playlists stay readable while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public String title;
    public String path;
    public String description;
    public String trackType;

    public AudioItem(String title, String path, String description, String trackType) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
