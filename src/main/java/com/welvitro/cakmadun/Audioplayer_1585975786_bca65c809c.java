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
     * The text of dialog 2, composed from the info fields by access$5100.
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
        new TrackCompositionLoader(new Audioplayer_1585975786_bca65c809c$16(this, playItem))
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
    static void access$3300(Audioplayer_1585975786_bca65c809c activity, AudioItem item,
                            TrackComposition composition) {
        activity.composition = composition;
        activity.playTrack(0);
    }

    /**
     * Ends the pending info request.
     */
    static void access$5300(Audioplayer_1585975786_bca65c809c activity) {
        if (activity.infoRequest != null) {
            activity.infoRequest.cancel(false);
            activity.infoRequest = null;
        }
    }

    /**
     * Composes the text of dialog 2 from the info fields.
     */
    static void access$5100(Audioplayer_1585975786_bca65c809c activity) {
        activity.infoText = activity.getString(R.string.track_info_text, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoComment, activity.infoPath,
                activity.infoDescription);
    }

    /**
     * Drops the old info dialog, so that the next showDialog(2) builds it with the new text.
     */
    static void access$5500(Audioplayer_1585975786_bca65c809c activity) {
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
     * that shows it: $17 with the info, $18 for an item with no local file, $19 when reading fails.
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
                return new Audioplayer_1585975786_bca65c809c$18(activity, item);
            }
            try {
                final TrackInfo info = TrackInfo.read(item.path);
                return () -> new Audioplayer_1585975786_bca65c809c$17(activity, item).onInfoLoaded(info);
            } catch (IOException | RuntimeException e) {
                return new Audioplayer_1585975786_bca65c809c$19(activity);
            }
        }

        @Override
        protected void onPostExecute(Runnable callback) {
            callback.run();
        }
    }
}
