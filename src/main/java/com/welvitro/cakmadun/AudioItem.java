package com.welvitro.cakmadun;

/**
 * A play item: an audio file's path or a stream's URL, and its description.
 */
public class AudioItem {
    public final String path;
    public final String description;

    public AudioItem(String path, String description) {
        this.path = path;
        this.description = description;
    }

    /**
     * True when the item is a file on this device rather than a stream URL.
     */
    public boolean isLocalFile() {
        return path.startsWith("/");
    }
}
