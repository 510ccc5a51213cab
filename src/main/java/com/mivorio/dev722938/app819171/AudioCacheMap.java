package com.mivorio.dev722938.app819171;

import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import com.mivorio.dev722938.app819171.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Track uri -> CacheItem in least recently used order. Past lruSize records the eldest is dropped
 * and its downloaded file deleted; the result goes to deleteListener. State changes go to
 * statusListener. The methods are synchronized because AudioCacheSaver writes a map on its worker
 * thread while AudioCacheService changes it.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean successful);
    }

    /**
     * Built at class load, so its limit is whatever AudioCacheService.getLruSize returns at that
     * moment.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    // Folder of the downloaded files, set by AudioCacheService.onCreate; records keep only the
    // file name.
    private static String directory = "";

    AudioCacheStatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    AudioCacheMap() {
        this(AudioCacheService.getLruSize(), null);
    }

    AudioCacheMap(final int lruSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // With access order (true), every get or put of an existing key moves it to the youngest
        // end, so eviction picks the least recently used record.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put. With lruSize 100, adding a 101st distinct key drops the
                // eldest.
                if (size() <= lruSize)
                    return false;
                CacheItem item = eldest.getValue();
                // Only records with keep set and a file name have their file deleted. Other
                // records are dropped without touching the folder.
                if (item.keep && item.fileName.length() > 0) {
                    String path = new File(directory, item.fileName).getPath();
                    boolean deleted = new File(path).delete();
                    // The listener hears of every delete attempt, with successful false when the
                    // file could not be deleted.
                    if (deleteListener != null)
                        deleteListener.onDeleted(eldest.getKey(), path, deleted);
                }
                // The eldest record goes whether or not its file was deleted.
                return true;
            }
        };
    }

    static void setDirectory(String path) {
        directory = path;
    }

    /**
     * Returns the existing record or a new blank one. Either way the key becomes the most recently
     * used, and adding a key can evict the eldest.
     */
    private CacheItem add(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Only the state is reported, so a change to keep is signalled with the unchanged state.
     */
    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    /**
     * The records of other are newer (other is the map that was in use while this one was read)
     * and replace this map's records for the same keys.
     */
    synchronized void merge(AudioCacheMap other) {
        // putAll goes through put, so the copied keys become the youngest in other's order and the
        // merged map is still held to lruSize.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    synchronized void setState(String key, CacheState state) {
        CacheItem item = add(key);
        // The listener fires only on an actual change. Setting the same state again is silent but
        // still marks the key as recently used.
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    synchronized CacheState getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as NONE, and no record is added.
        return item != null ? item.state : CacheState.NONE;
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = add(key);
        if (item.keep != downloaded) {
            item.keep = downloaded;
            changed(key, item);
        }
    }

    synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    synchronized void setPosition(String key, int position) {
        // Position changes reach no listener.
        add(key).position = position;
    }

    synchronized void setPositionAndState(String key, int position, CacheState state) {
        // The position is stored first, so a state listener that reads the record sees the new
        // position.
        setPosition(key, position);
        setState(key, state);
    }

    synchronized void setPath(String key, String path) {
        // Only the name is kept, so a/b/x.mp3 is stored as x.mp3. getPath joins it to the current
        // folder.
        add(key).fileName = new File(path).getName();
    }

    /**
     * The full path of the key's file, or "" when it has none.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.fileName.length() > 0 ? new File(directory, item.fileName).getPath() : "";
    }

    synchronized String getFileUri(String key) {
        String path = getPath(key);
        return path.length() > 0 ? Uri.fromFile(new File(path)).toString() : "";
    }

    String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder named after the uri, with a hash of it so that files of the
     * same name from different uris do not meet.
     */
    String createPath(String key) {
        // A key whose hashCode is 255 gives the prefix ff_. A negative hash prints as eight hex
        // digits, so -1 gives ffffffff_.
        return new File(directory, Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null)).getPath();
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null. A missing key gets CacheItem.empty(), and no record is added.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Reads the map file from the app's files folder into this map; a missing file throws
     * FileNotFoundException. A cancel stops reading, leaving the records read so far.
     */
    synchronized void load(Context context, String file, CacheCancelHandle cancelHandle) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            // File layout: a record count, then for each record the key, keep, file name, state
            // name and position. save writes them in the same order.
            int count = in.readInt();
            for (int i = 0; i < count && !cancelHandle.isCancelled(); i++) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.keep = in.readBoolean();
                item.fileName = in.readUTF();
                // An unknown state name throws IllegalArgumentException rather than IOException.
                item.state = CacheState.valueOf(in.readUTF());
                item.position = in.readInt();
                // Records arrive eldest first, which rebuilds the access order. Past lruSize the
                // earliest ones read are evicted, and files of records with keep set are deleted.
                items.put(key, item);
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes the map, eldest record first, to a temporary file that replaces the map file only
     * when it is complete; a cancelled save leaves the old file.
     */
    synchronized void save(Context context, String file, CacheCancelHandle cancelHandle) throws IOException {
        File dest = context.getFileStreamPath(file);
        File temp = new File(dest.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // The count is written before the loop, so a cancelled save leaves a short temp file,
            // which is deleted below.
            out.writeInt(items.size());
            // Iterating does not count as access, so saving leaves the least-recently-used order
            // as it was.
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (cancelHandle.isCancelled())
                    break;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.keep);
                out.writeUTF(item.fileName);
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        } finally {
            // Closing flushes the buffered bytes to temp before it is checked or renamed.
            out.close();
        }
        // If the rename fails, the temp file is left in place and dest keeps the old map.
        if (cancelHandle.isCancelled())
            temp.delete();
        else if (!temp.renameTo(dest))
            throw new IOException("Unable to replace " + dest);
    }
}
