package com.welvitro.cakmadun;

/**
 * Something whose cache items change status, and that tells one listener of each change.
 */
public interface CacheStatusSource {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }

    void setStatusListener(StatusListener listener);
}
