/*
 * An AsyncTask: the delete runs in doInBackground on a worker thread, and onPostExecute hands
 * File.delete's result to the callback on the main thread.
 */
package com.lanmerix.music.anivar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted; the result is false when the file was absent or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null) {
            callback.onDeleted(success);
        }
    }

}  //  class FileDeleteTask
