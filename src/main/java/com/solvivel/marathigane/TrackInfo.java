/*
 * Pulls artist, album and year out of a file's fixed 128-byte trailer. read seeks to the trailer
 * and checks the signature, and the constructor slices fields from it, leaving the title unread.
 */
package com.solvivel.marathigane;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * A track's ID3v1 tag: the last 128 bytes of the file, "TAG" then title (30), artist (30),
 * album (30) and year (4), Latin-1, padded with NULs or spaces.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(byte[] tag) {
        // Offsets follow the three signature bytes and the 30-byte title: 3 + 30 = 33, 33 + 30 =
        // 63, 63 + 30 = 93.
        artist = field(tag, 33, 30);
        album = field(tag, 63, 30);
        year = field(tag, 93, 4);
    }

    /** The file's tag, or null when the file has none. */
    static TrackInfo read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            if (in.length() < 128) {
                return null;
            }
            byte[] tag = new byte[128];
            in.seek(in.length() - 128);
            in.readFully(tag);
            return tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? new TrackInfo(tag) : null;
        }
    }

    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        // Stops at the first NUL, so "Ann" followed by 27 zero bytes gives "Ann"; trim then drops
        // any space padding.
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
