/*
 * Tests the audio player activity by launching it from an ACTION_VIEW Intent whose data is a file
 * URI or a stream URL and which carries a description extra. Robolectric's media shadows take the
 * media roles: ShadowMediaPlayer plays only sources registered with media info, and
 * ShadowMediaMetadataRetriever returns the registered tags or throws the registered exception.
 * Background tasks run inline and the main looper is idled after launch and after menu clicks, so
 * results posted back are in place before the assertions read the player fields, the latest dialog
 * or the latest toast.
 */
package com.welvitro.cakmadun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The player screen, started from its Intent as Android starts the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void runBackgroundTasksAtOnce() {
        // Runs each AsyncTask's background work synchronously on the calling thread, so only its
        // posted result waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds an explicit Intent to the player with the given URI as data, runs create, start and
     * resume, then idles the main looper so work posted during startup has finished.
     */
    private Audioplayer_1585975786_bca65c809c launch(String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data))
                .setClass(app, Audioplayer_1585975786_bca65c809c.class)
                .putExtra("com.welvitro.cakmadun.extra.DESCRIPTION", "Birdsong at dawn");
        Audioplayer_1585975786_bca65c809c activity =
                Robolectric.buildActivity(Audioplayer_1585975786_bca65c809c.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Makes an audio file that the media player knows, one minute long.
     */
    private String audioFile(String name) throws IOException {
        File file = new File(app.getFilesDir(), name);
        // Three bytes are enough for the file to exist; the shadow player judges the source by its
        // registered media info, not by the contents.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // MediaInfo(60000, 0) gives a duration of 60000 ms, one minute, and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        return file.getPath();
    }

    /**
     * Opens the track info dialog through the options menu and returns the message of the most
     * recently shown AlertDialog.
     */
    private String showTrackInfo(Audioplayer_1585975786_bca65c809c activity) {
        shadowOf(activity).clickMenuItem(R.id.track_info);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startedOnAnAudioFileItPlaysIt() throws IOException {
        String path = audioFile("dawn.mp3");

        Audioplayer_1585975786_bca65c809c activity = launch("file://" + path);

        // The player is playing and was given exactly the file's path as its data source.
        assertTrue(activity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(activity.mediaPlayer).getDataSource());
    }

    @Test
    public void startedOnAMissingFileItNamesItAndPlaysNothing() {
        // The file is never written, so it does not exist when the player starts.
        String path = new File(app.getFilesDir(), "gone.mp3").getPath();

        Audioplayer_1585975786_bca65c809c activity = launch("file://" + path);

        assertEquals(path, activity.failedTrackPath);
        // The missing path is kept in failedTrackPath, and no media player is made.
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void trackInfoShowsTheTagsPathAndDescription() throws IOException {
        String path = audioFile("tagged.mp3");
        // Three tags are registered; no fourth value is, so the fourth argument of the expected
        // text is empty.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Robin");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Garden");

        String text = showTrackInfo(launch("file://" + path));

        assertEquals(app.getString(R.string.track_info_text, "Dawn", "Robin", "Garden", "", path,
                "Birdsong at dawn"), text);
    }

    @Test
    public void trackInfoOfAStreamShowsPathAndDescriptionOnly() {
        // .invalid is a reserved top-level domain, so the URL can never reach a real host.
        String url = "http://host.invalid/live.mp3";
        // Only media info is registered for the URL and no tags, so the dialog is expected to show
        // empty strings for all four tag fields.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));

        String text = showTrackInfo(launch(url));

        assertEquals(app.getString(R.string.track_info_text, "", "", "", "", url, "Birdsong at dawn"), text);
    }

    @Test
    public void whenTheTagsCannotBeReadAToastSaysSo() throws IOException {
        String path = audioFile("broken.mp3");
        // The retriever throws for this source while the player still has media info, so the
        // activity starts normally and only the track info request fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path),
                new IllegalArgumentException("not audio"));
        Audioplayer_1585975786_bca65c809c activity = launch("file://" + path);

        shadowOf(activity).clickMenuItem(R.id.track_info);
        shadowOf(Looper.getMainLooper()).idle();

        // The failure shows as a toast carrying the unable_to_get_track_info text.
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
