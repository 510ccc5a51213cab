package com.mivorio.dev722938.app819171;

import android.os.AsyncTask;

/**
 * Loads a track's information in the background and hands it to the callback on the main thread.
 * A cancelled task reports nothing.
 */
public abstract class AssetLoadTask<Source> extends AsyncTask<Source, Void, Void> {
    private final AssetLoadCallback callback;
    protected AudioItem loadedItem;
    /**
     * Starts empty, so a subclass that sets only loadedItem still reports an empty info rather
     * than null on success.
     */
    protected LoadResult info = LoadResult.empty();
    private Exception error;

    protected AssetLoadTask(AssetLoadCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the source and sets loadedItem and/or info.
     */
    protected abstract void load(Source source) throws Exception;

    @SafeVarargs
    @Override
    protected final Void doInBackground(Source... sources) {
        try {
            // Only the first source is read. Any exception is kept for the callback instead of
            // escaping the worker thread.
            load(sources[0]);
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (callback != null) {
            // When an error is set, info is withheld, but loadedItem is passed as it stood when
            // load stopped.
            callback.onLoadComplete(loadedItem, error != null ? null : info, error);
        }
    }
}
