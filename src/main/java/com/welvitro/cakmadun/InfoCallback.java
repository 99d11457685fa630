package com.welvitro.cakmadun;

/**
 * Told on the main thread when a track's info has been read.
 */
public interface InfoCallback {
    void onInfoLoaded(TrackInfo info);
}
