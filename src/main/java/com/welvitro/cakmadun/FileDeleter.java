package com.welvitro.cakmadun;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background, then tells its callback on the main thread whether the
 * delete succeeded.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Callback {
        void onDeleted(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
