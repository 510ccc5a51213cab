/*
 * Checks two behaviours of AudioCacheMap on its own: size-limited eviction and merging in another
 * map's records. The first test builds a map that holds two records, with a listener that logs
 * each dropped key and its flag.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mivorio.dev722938.app819171.CacheItem.CacheState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void eldestUnusedRecordIsDroppedWithItsFile() throws Exception {
        AudioCacheMap.setDirectory(folder.getRoot().getPath());
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, successful) -> deleted.add(key + " " + successful));
        map.setState("a", CacheState.QUEUED);
        map.setPath("b", folder.newFile("b.mp3").getPath());
        map.setDownloaded("b", true);
        // After this read, the test expects "a" to be kept and "b" to be dropped once "c" makes a
        // third record, so the read counts as a use and "b" becomes the eldest unused record.
        map.getItem("a");
        map.setState("c", CacheState.QUEUED);

        assertTrue(map.contains("a"));
        assertFalse(map.contains("b"));
        assertTrue(map.contains("c"));
        assertFalse(new File(folder.getRoot(), "b.mp3").exists());
        assertEquals("[b true]", deleted.toString());
    }

    @Test
    public void mergeTakesTheOtherMapsRecords() {
        AudioCacheMap map = new AudioCacheMap();
        map.setState("a", CacheState.QUEUED);
        map.setDownloaded("b", true);
        AudioCacheMap newer = new AudioCacheMap();
        newer.setState("a", CacheState.DOWNLOADING);
        newer.setState("c", CacheState.READY);

        // Keys in both maps take the other map's state ("a" becomes DOWNLOADING), keys only here
        // stay ("b"), and keys only in the other map are added ("c").
        map.merge(newer);
        assertEquals(CacheState.DOWNLOADING, map.getState("a"));
        assertTrue(map.isDownloaded("b"));
        assertEquals(CacheState.READY, map.getState("c"));
    }
}
