/*
 * Immutable result passed to DownloadListener.onTrackLoaded; cached tells the receiver whether the
 * file belongs to the audio cache.
 */
package com.solvivel.marathigane;

import java.io.File;

/**
 * A track brought to a local file: the audio cache's copy (cached) or a download of its own, which
 * is deleted once read.
 */
final class LoadedTrack {
    final File file;
    final boolean cached;

    LoadedTrack(File file, boolean cached) {
        this.file = file;
        this.cached = cached;
    }
}
