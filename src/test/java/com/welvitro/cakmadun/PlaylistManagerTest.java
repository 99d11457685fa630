/*
 * Runs every test twice, once for each of the two playlist manager services, with parameters
 * giving the service class and the package prefix its action and broadcast names start with.
 * Requests go out as explicit Intents named prefix + "action." + verb with a FILENAME extra;
 * ServiceRunner delivers them and runs all follow-up work before the test reads the local
 * broadcasts it listened for. The playlist under work is static state held by each manager, and
 * setCurrent writes both, so a test can seed a playlist before SAVE or EXPAND and clear it to show
 * that a LOAD read the file.
 */
package com.welvitro.cakmadun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist managers, each driven by Intents under its own action names.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share one prefix for both managers; only action and broadcast names carry the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.welvitro.cakmadun.PlaylistManager.extra.";

    private final Class<? extends Service> manager;
    private final String prefix;
    /**
     * A new runner per test instance clears the LocalBroadcastManager singleton and the cache
     * maps, so receivers from an earlier test do not collect this test's broadcasts.
     */
    private final ServiceRunner runner = new ServiceRunner();

    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[] {Audioplayer_1585975786_bca65c809c_PlaylistManager.class,
                        Audioplayer_1585975786_bca65c809c_PlaylistManager.getPackagePrefix()},
                new Object[] {Audioplayer_1585753791_b55cf7cb48_PlaylistManager.class,
                        Audioplayer_1585753791_b55cf7cb48_PlaylistManager.getPackagePrefix()});
    }

    public PlaylistManagerTest(Class<? extends Service> manager, String prefix) {
        this.manager = manager;
        this.prefix = prefix;
        // Both static playlists are cleared, since a playlist left by an earlier test would reach
        // the error and cancel cases.
        setCurrent(null);
    }

    private boolean first() {
        return manager == Audioplayer_1585975786_bca65c809c_PlaylistManager.class;
    }

    /**
     * The two managers name their status reader differently: readStatus for the first, getStatus
     * for the second.
     */
    private PlaylistStatus status() {
        return first() ? Audioplayer_1585975786_bca65c809c_PlaylistManager.readStatus(runner.app)
                : Audioplayer_1585753791_b55cf7cb48_PlaylistManager.getStatus(runner.app);
    }

    private Playlist current() {
        return first() ? Audioplayer_1585975786_bca65c809c_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1585753791_b55cf7cb48_PlaylistManager.getLoadedPlaylist();
    }

    private void setCurrent(Playlist playlist) {
        Audioplayer_1585975786_bca65c809c_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1585753791_b55cf7cb48_PlaylistManager.setLoadedPlaylist(playlist);
    }

    /**
     * The component is explicit and the data null; the FILENAME extra may be null, as for CANCEL.
     */
    private Intent intent(String action, String filename) {
        return new Intent(prefix + "action." + action, null, runner.app, manager)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Every field is set away from its default (track 1, position 42000, repeat mode 2, shuffle
     * on), so a field that save or load drops shows up as a mismatch.
     */
    private static Playlist playlist() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list-7", "Morning");
        builder.description = "Songs to wake up to";
        builder.artwork = "/art/morning.png";
        builder.author = "Ann";
        builder.language = "en";
        builder.currentTrack = 1;
        builder.currentPosition = 42000;
        builder.repeatMode = 2;
        builder.shuffle = true;
        // The four arrays are parallel: index i of files, titles, descriptions and types makes
        // track i, giving two tracks.
        return builder.addTracks(new String[] {"/music/a.mp3", "/music/b.ogg"},
                new String[] {"A", "B"}, new String[] {"first", "second"},
                new String[] {"song", "talk"}).build();
    }

    /** Saves the playlist through the manager under the name. */
    private void save(Playlist playlist, String filename) {
        // SAVE writes the manager's current playlist, so it is set first and cleared afterwards; a
        // later LOAD then has to read the file for current() to be non-null.
        setCurrent(playlist);
        runner.start(intent("SAVE", filename));
        setCurrent(null);
    }

    @Test
    public void loadGivesBackTheSavedPlaylist() {
        save(playlist(), "morning.json");
        // Listening starts after the save, so only the load's broadcast is collected.
        List<Intent> loaded = runner.listen(prefix + "broadcast.PLAYLIST_LOADED");

        runner.start(intent("LOAD", "morning.json"));

        assertEquals(1, loaded.size());
        assertEquals("list-7", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("morning.json", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.FRESH, status());
        // The loaded playlist is handed to AudioService as the same object.
        assertSame(current(), AudioService.loadedPlaylist);
        // Every field and every track comes back from the file.
        Playlist expected = playlist();
        Playlist actual = current();
        assertEquals(Arrays.asList(expected.id, expected.title, expected.description, expected.artwork,
                        expected.author, expected.language, expected.currentTrack,
                        expected.currentPosition, expected.repeatMode, expected.shuffle),
                Arrays.asList(actual.id, actual.title, actual.description, actual.artwork,
                        actual.author, actual.language, actual.currentTrack,
                        actual.currentPosition, actual.repeatMode, actual.shuffle));
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            Playlist.Track track = actual.tracks.get(i);
            // Each track's four fields are joined with | so one assertion checks file, title,
            // description and type in order.
            assertEquals(Arrays.asList("/music/a.mp3|A|first|song", "/music/b.ogg|B|second|talk").get(i),
                    track.file + "|" + track.title + "|" + track.description + "|" + track.type);
        }
    }

    @Test
    public void aPlaylistOlderThanTheMaximumAgeIsStaleUnlessTheCheckIsOff() {
        save(playlist(), "old.json");
        File file = runner.app.getFileStreamPath("old.json");
        // 86400000 ms is one day, so the file is two days old.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        List<Intent> notLoaded = runner.listen(prefix + "broadcast.PLAYLIST_NOT_LOADED");

        runner.start(intent("LOAD", "old.json"));
        // With no MAX_AGE_MILLISECS extra a two-day-old file is STALE, so the default maximum age
        // is under two days, and nothing becomes current.
        assertEquals(PlaylistStatus.STALE.name(), notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(current());

        // A three-day maximum age covers the two-day-old file, so the same file now loads FRESH.
        runner.start(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 3 * 86400000L));
        assertEquals(PlaylistStatus.FRESH, status());

        setCurrent(null);
        // The timestamp is a day in the future; with a maximum age of 0 the load is still FRESH,
        // and clearing the playlist first shows it really loaded.
        file.setLastModified(System.currentTimeMillis() + 86400000L);
        runner.start(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("list-7", current().id);
    }

    @Test
    public void aMissingFileIsNotFoundAndAnEmptyNameAnError() {
        List<Intent> notLoaded = runner.listen(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        List<Intent> errors = runner.listen(prefix + "broadcast.ERROR");

        // A name with no file is NOT_FOUND on the PLAYLIST_NOT_LOADED broadcast, while an empty
        // name is reported on the ERROR broadcast and kept as the stored status.
        runner.start(intent("LOAD", "missing.json"));
        assertEquals(PlaylistStatus.NOT_FOUND.name(), notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));

        runner.start(intent("LOAD", ""));
        assertEquals(PlaylistStatus.ERROR_LOADING.name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandAddsTheArraysTracksAndSavesThem() {
        setCurrent(playlist());
        List<Intent> expanded = runner.listen(prefix + "broadcast.PLAYLIST_EXPANDED");
        List<Intent> saved = runner.listen(prefix + "broadcast.PLAYLIST_SAVED");

        // Framework string arrays serve as ready resources for the four parallel arrays; files and
        // track types use the same array.
        runner.start(intent("EXPAND", "expanded.json")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("list-7", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // SAVE_AFTER_EXPANDING makes the expansion also save under the request's filename, so
        // exactly one PLAYLIST_SAVED follows.
        assertEquals(1, saved.size());
        assertEquals("list-7", AudioService.expandedPlaylist.id);
        assertSame(current(), AudioService.expandedPlaylist);
        setCurrent(null);
        // Reloading from the file checks what the save wrote, not the playlist still in memory.
        runner.start(intent("LOAD", "expanded.json"));
        Playlist playlist = current();
        String[] files = runner.app.getResources().getStringArray(android.R.array.emailAddressTypes);
        // The track count equals the files array length, so the two seeded tracks are not carried
        // over.
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[1], playlist.tracks.get(1).file);
        assertEquals(runner.app.getResources().getStringArray(android.R.array.postalAddressTypes)[1],
                playlist.tracks.get(1).title);
        // Each manager copies its own part of the old playlist's metadata.
        assertEquals(first() ? "Ann" : null, playlist.author);
        // The first manager keeps the author and resets the position to 0; the second drops the
        // author and keeps position 42000.
        assertEquals(first() ? 0 : 42000, playlist.currentPosition);
    }

    @Test
    public void expandOrSaveWithoutAPlaylistIsAnError() {
        List<Intent> errors = runner.listen(prefix + "broadcast.ERROR");

        // The constructor cleared both playlists, so nothing is current here.
        runner.start(intent("EXPAND", "x.json"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING.name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));

        runner.start(intent("SAVE", "x.json"));
        assertEquals(PlaylistStatus.ERROR_SAVING.name(), errors.get(1).getStringExtra(EXTRA + "STATUS"));
        setCurrent(playlist());
        // With a playlist set, an empty filename still fails with ERROR_SAVING; neither failed
        // SAVE leaves x.json behind.
        runner.start(intent("SAVE", ""));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(runner.app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void cancelEndsTheLoadOrExpansionQueuedBehindIt() {
        save(playlist(), "morning.json");
        List<Intent> errors = runner.listen(prefix + "broadcast.ERROR");

        // deliver hands CANCEL to onStartCommand without running any worker, so it is in place
        // before the LOAD that start then runs.
        runner.deliver(intent("CANCEL", null));
        runner.start(intent("LOAD", "morning.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertNull(current());

        setCurrent(playlist());
        // The expansion started after the cancelled load is cancelled too, and its ERROR broadcast
        // carries the current playlist's id.
        runner.start(intent("EXPAND", "")
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.emailAddressTypes));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals("list-7", errors.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void theStatusQueriesReadTheStoredStatus() {
        // The manager's preferences file is named by the prefix without its final character.
        String preferences = prefix.substring(0, prefix.length() - 1);
        // commit writes synchronously, so the status queries below see the value at once.
        runner.app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit()
                .putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING makes all three queries true for both managers; for the second,
        // isLoading also counts expanding.
        boolean expanding = first()
                ? Audioplayer_1585975786_bca65c809c_PlaylistManager.isExpanding(runner.app)
                && Audioplayer_1585975786_bca65c809c_PlaylistManager.isLoadingOrExpanding(runner.app)
                && Audioplayer_1585975786_bca65c809c_PlaylistManager.isSavingOrExpanding(runner.app)
                : Audioplayer_1585753791_b55cf7cb48_PlaylistManager.isExpanding(runner.app)
                && Audioplayer_1585753791_b55cf7cb48_PlaylistManager.isLoading(runner.app)
                && Audioplayer_1585753791_b55cf7cb48_PlaylistManager.isSavingOrExpanding(runner.app);
        assertTrue(expanding);

        runner.app.getSharedPreferences(preferences, Context.MODE_PRIVATE).edit()
                .putString("STATUS", "SAVING").commit();
        assertEquals(PlaylistStatus.SAVING, status());
        // SAVING is read back as the SAVING status and is not counted as loading by either
        // manager.
        assertFalse(first() ? Audioplayer_1585975786_bca65c809c_PlaylistManager.isLoadingOrExpanding(runner.app)
                : Audioplayer_1585753791_b55cf7cb48_PlaylistManager.isLoading(runner.app));
    }
}
