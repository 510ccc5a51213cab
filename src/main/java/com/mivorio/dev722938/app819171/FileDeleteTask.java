package com.mivorio.dev722938.app819171;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteListener {
        void onFileDeleted(boolean successful);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. Returns false if the file is absent or cannot be deleted; a
        // directory is deleted only when empty.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean successful) {
        // Runs on the main thread.
        listener.onFileDeleted(successful);
    }
}
