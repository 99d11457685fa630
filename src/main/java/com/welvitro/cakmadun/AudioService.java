package com.welvitro.cakmadun;

/**
 * Stand-in for the app's playback service, which is not part of this program: it holds only the
 * two notices that the playlist managers send it, and records the playlist that each hands over.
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
