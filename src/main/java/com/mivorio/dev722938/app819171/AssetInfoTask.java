/*
 * Reads one asset's tags on AssetLoadTask's worker thread: the descriptor feeds a
 * MediaMetadataRetriever, FileInfoTask.readTags builds the item that goes to the callback, and the
 * retriever and descriptor are released afterwards, even on failure.
 */
package com.mivorio.dev722938.app819171;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track shipped in the app's assets.
 */
public class AssetInfoTask extends AssetLoadTask<AssetFileDescriptor> {
    public AssetInfoTask(AssetLoadCallback callback) {
        super(callback);
    }

    @Override
    protected void load(AssetFileDescriptor afd) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length keep reading inside the asset's region of the descriptor's
            // file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            loadedItem = FileInfoTask.readTags(retriever);
        } finally {
            retriever.release();
            afd.close();
        }
    }
}
