package com.welvitro.cakmadun;

/**
 * One track in the audio cache, kept under its source URI.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String source;
    public boolean cached;
    public Status status = Status.READY;
    public int progress;
    /**
     * The cached file's extension, without the dot; empty when it has none.
     */
    public String extension = "";

    CacheItem(String source) {
        this.source = source;
    }

    /**
     * The item that stands for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
