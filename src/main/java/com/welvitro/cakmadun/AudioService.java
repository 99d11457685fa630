package com.welvitro.cakmadun;

/**
 * Holds the latest playlist that the playlist managers report as loaded, and the latest that they
 * report as expanded with its tracks.
 */
public final class AudioService {
    static volatile Playlist loadedPlaylist;
    static volatile Playlist expandedPlaylist;

    private AudioService() {
    }

    /**
     * A playlist was loaded from its file.
     */
    static void playlistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A playlist was expanded with its tracks.
     */
    static void playlistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
