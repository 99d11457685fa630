package com.welvitro.cakmadun;

import android.os.AsyncTask;

import java.io.File;

/**
 * Loads a play item's composition off the main thread. On the main thread it reports each
 * track's status (0 ready, -1 cannot be read, -3 not found), then hands over the composition,
 * which holds the ready tracks only.
 */
public class TrackCompositionLoader extends AsyncTask<AudioItem, Object, TrackComposition> {

    public interface LoadCallback {
        void onLoadFinished(TrackComposition composition);

        void onStatus(String trackPath, int statusCode);
    }

    private final LoadCallback callback;

    public TrackCompositionLoader(LoadCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackComposition doInBackground(AudioItem... items) {
        TrackComposition composition = new TrackComposition();
        String path = items[0].path;
        int status = 0;
        if (items[0].isLocalFile()) {
            File file = new File(path);
            status = !file.exists() ? -3 : (!file.canRead() ? -1 : 0);
        }
        publishProgress(path, status);
        if (status == 0) {
            composition.tracks.add(path);
        }
        return composition;
    }

    @Override
    protected void onProgressUpdate(Object... status) {
        callback.onStatus((String) status[0], (Integer) status[1]);
    }

    @Override
    protected void onPostExecute(TrackComposition composition) {
        callback.onLoadFinished(composition);
    }
}
