package com.mivorio.dev722938.app819171;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track in a file or at a url.
 */
public class FileInfoTask extends AssetLoadTask<String> {
    public FileInfoTask(AssetLoadCallback callback) {
        super(callback);
    }

    @Override
    protected void load(String uri) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http:") || uri.startsWith("https:")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
            }
            loadedItem = readTags(retriever);
        } finally {
            retriever.release();
        }
    }

    static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem tags = new AudioItem();
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
