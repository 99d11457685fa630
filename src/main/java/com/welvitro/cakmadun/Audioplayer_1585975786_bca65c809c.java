package com.welvitro.cakmadun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.io.IOException;

/**
 * The player screen and the app's start. Launched with an Intent whose data is an audio file or
 * a stream URL, with its description in the DESCRIPTION extra, it loads that item's composition
 * and plays it. The "Track info" menu item shows dialog 3 while the item's tags are read, then
 * dialog 2 with the track info.
 */
public class Audioplayer_1585975786_bca65c809c extends Activity {
    String failedTrackPath;
    String infoPath;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoDescription;
    boolean showingTrackInfo;
    /**
     * The text of dialog 2, composed from the info fields by composeInfoText.
     */
    String infoText;
    MediaPlayer mediaPlayer;
    private AudioItem playItem;
    private TrackComposition composition;
    private InfoRequest infoRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        // Started from the launcher there is nothing to play.
        if (data == null) {
            return;
        }
        String path = "file".equals(data.getScheme()) ? data.getPath() : data.toString();
        String description = getIntent().getStringExtra("com.welvitro.cakmadun.extra.DESCRIPTION");
        playItem = new AudioItem(path, (description != null) ? description : "");
        new TrackCompositionLoader(new CompositionCallback(this, playItem))
                .execute(playItem);
    }

    @Override
    protected void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ((item.getItemId() == R.id.track_info) && (playItem != null)) {
            showDialog(3);
            infoRequest = new InfoRequest(this, playItem);
            infoRequest.execute();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Plays the loaded composition of the item, its tracks in order.
     */
    static void playComposition(Audioplayer_1585975786_bca65c809c activity, AudioItem item,
                                TrackComposition composition) {
        activity.composition = composition;
        activity.playTrack(0);
    }

    /**
     * Ends the pending info request.
     */
    static void endInfoRequest(Audioplayer_1585975786_bca65c809c activity) {
        if (activity.infoRequest != null) {
            activity.infoRequest.cancel(false);
            activity.infoRequest = null;
        }
    }

    /**
     * Composes the text of dialog 2 from the info fields.
     */
    static void composeInfoText(Audioplayer_1585975786_bca65c809c activity) {
        activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoComment, activity.infoPath,
                activity.infoDescription);
    }

    /**
     * Drops the old info dialog, so that the next showDialog(2) builds it with the new text.
     */
    static void removeInfoDialog(Audioplayer_1585975786_bca65c809c activity) {
        activity.removeDialog(2);
    }

    /**
     * Plays the composition's track at index, and the next one when it completes.
     */
    private void playTrack(final int index) {
        if (index >= composition.tracks.size()) {
            return;
        }
        String track = composition.tracks.get(index);
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(this, Uri.parse(track));
        } catch (IOException e) {
            failedTrackPath = track;
            return;
        }
        mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        mediaPlayer.setOnCompletionListener(player -> playTrack(index + 1));
        mediaPlayer.prepareAsync();
    }

    /**
     * Reads the item's track info in the background, then runs on the main thread the callback
     * that shows it: InfoLoadedCallback with the info, NoFileInfoCallback for an item with no local
     * file, InfoFailedCallback when reading fails.
     */
    private static final class InfoRequest extends AsyncTask<Void, Void, Runnable> {
        private final Audioplayer_1585975786_bca65c809c activity;
        private final AudioItem item;

        InfoRequest(Audioplayer_1585975786_bca65c809c activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        protected Runnable doInBackground(Void... none) {
            if (!item.isLocalFile()) {
                return new NoFileInfoCallback(activity, item);
            }
            try {
                final TrackInfo info = TrackInfo.read(item.path);
                return () -> new InfoLoadedCallback(activity, item).onInfoLoaded(info);
            } catch (IOException | RuntimeException e) {
                return new InfoFailedCallback(activity);
            }
        }

        @Override
        protected void onPostExecute(Runnable callback) {
            callback.run();
        }
    }

    /**
     * Load callback for one play item; the finished composition is passed with that item to
     * playComposition.
     */
    static final class CompositionCallback implements TrackCompositionLoader.LoadCallback {
        final Audioplayer_1585975786_bca65c809c activity;
        final AudioItem playItem;

        CompositionCallback(Audioplayer_1585975786_bca65c809c activity, AudioItem playItem) {
            this.activity = activity;
            this.playItem = playItem;
        }

        @Override
        public final void onLoadFinished(TrackComposition composition) {
            Audioplayer_1585975786_bca65c809c.playComposition(activity, playItem, composition);
        }

        /**
         * Other status codes leave failedTrackPath unchanged; a later -3 or -1 overwrites the
         * earlier path.
         */
        @Override
        public final void onStatus(String trackPath, int statusCode) {
            // Remember the track reported with status -3 or -1
            if (statusCode == -3 || statusCode == -1)
                activity.failedTrackPath = trackPath;
        }
    }

    /**
     * Info callback for one play item.
     */
    static final class InfoLoadedCallback implements InfoCallback {
        final Audioplayer_1585975786_bca65c809c activity;
        final AudioItem playItem;

        InfoLoadedCallback(Audioplayer_1585975786_bca65c809c activity, AudioItem playItem) {
            this.activity = activity;
            this.playItem = playItem;
        }

        @Override
        public final void onInfoLoaded(TrackInfo info) {
            activity.removeDialog(3);
            Audioplayer_1585975786_bca65c809c.endInfoRequest(activity);
            activity.infoPath = playItem.path;
            // A null info clears title, artist and album so values from an earlier track are not
            // shown.
            if (info != null) {
                activity.infoTitle = info.title;
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
            } else {
                activity.infoTitle = "";
                activity.infoArtist = "";
                activity.infoAlbum = "";
            }
            // Comment is always cleared; path and description always come from the item, not from
            // the loaded info.
            activity.infoComment = "";
            activity.infoDescription = playItem.description;
            Audioplayer_1585975786_bca65c809c.composeInfoText(activity);
            activity.showingTrackInfo = true;
            Audioplayer_1585975786_bca65c809c.removeInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only path and description, the other fields emptied, as when no info is
     * available.
     */
    static final class NoFileInfoCallback implements Runnable {
        final Audioplayer_1585975786_bca65c809c activity;
        final AudioItem playItem;

        NoFileInfoCallback(Audioplayer_1585975786_bca65c809c activity, AudioItem playItem) {
            this.activity = activity;
            this.playItem = playItem;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audioplayer_1585975786_bca65c809c.endInfoRequest(activity);
            // Here removeInfoDialog runs before the fields are filled, unlike the info callback.
            Audioplayer_1585975786_bca65c809c.removeInfoDialog(activity);
            activity.infoPath = playItem.path;
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoComment = "";
            activity.infoDescription = playItem.description;
            Audioplayer_1585975786_bca65c809c.composeInfoText(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /**
     * Removes dialog 3 and shows a long toast, leaving all info fields untouched.
     */
    static final class InfoFailedCallback implements Runnable {
        final Audioplayer_1585975786_bca65c809c activity;

        InfoFailedCallback(Audioplayer_1585975786_bca65c809c activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
