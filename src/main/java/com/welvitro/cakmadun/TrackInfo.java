package com.welvitro.cakmadun;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A track's title, artist and album, read from the file's tags.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;

    /**
     * Reads the tags of a local file; a file that cannot be read throws.
     */
    public static TrackInfo read(String path) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            TrackInfo info = new TrackInfo();
            info.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            return info;
        } finally {
            retriever.release();
        }
    }

    /**
     * The tag's text, or "" when the file has no such tag.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value != null) ? value : "";
    }
}
