/*
 * Deletes one file off the main thread and passes the result to a callback on the main thread.
 */
package com.elvezo.jojosiwaalbummp3offine;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // Only the first path is used, and a file that does not exist reports false.
        return file.exists() && file.delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // callback must be non-null, or this call throws.
        callback.onDeleteFinished(deleted);
    }

    public interface FileDeleteCallback {
        void onDeleteFinished(boolean deleted);
    }
}
