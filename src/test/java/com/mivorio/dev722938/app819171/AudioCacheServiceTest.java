/*
 * Drives AudioCacheService and its helper services (loader, saver, downloader, updater) under
 * Robolectric, with a LocalAudioHost serving files from a temporary folder. Services the code asks
 * Android to start are only recorded, so startNext takes each recorded intent and builds and runs
 * that service by hand. Results are seen only through local broadcasts, whose actions are logged
 * without the package prefix. waitFor polls the main looper until the expected broadcast arrives.
 * The static map table entry for FILE is cleared before and after each test so that records do not
 * carry over between tests.
 */
package com.mivorio.dev722938.app819171;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev722938.app819171.CacheItem.CacheState;
import com.mivorio.dev722938.app819171.stubs.LocalAudioHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * X is the prefix of every action and extra used here; the receiver strips it so assertions
     * use short names such as "AudioCache.broadcast.SAVED".
     */
    private static final String X = "com.mivorio.dev722938.app819171.";
    private static final String FILE = "audio_cache.dat";
    /**
     * Content of a.mp3 on the host; each downloaded copy is compared byte for byte with it.
     */
    private static final byte[] DATA = "ID3 not really audio".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private final List<String> broadcasts = new ArrayList<>();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent.getAction().replace(X, ""));
        }
    };
    private LocalAudioHost host;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Earlier tests' screens leave their maps in the service's static table
        AudioCacheService.setCacheMap(FILE, null);
        Files.write(folder.newFile("a.mp3").toPath(), DATA);
        Files.write(folder.newFile("page.html").toPath(), "<html></html>".getBytes());
        // Serves the files of the temporary folder; url() gives the base that the tests add
        // "/a.mp3" and "/page.html" to.
        host = new LocalAudioHost(folder.getRoot(), 0, 0);
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here are logged, so waiting on any other broadcast would time
        // out.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(X + "AudioCache.broadcast." + action);
        filter.addAction(X + "AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        filter.addAction(X + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(X + "AudioCacheUpdater.broadcast.ERROR");
        filter.addAction(X + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Destroys every service made by startCache, including ones a test has not removed itself,
        // so none keeps running into the next test.
        for (ServiceController<AudioCacheService> service : services)
            service.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        AudioCacheService.setCacheMap(FILE, null);
        host.stop();
    }

    /**
     * Creates the service but does not start it; tests call onStartCommand on the returned
     * instance directly.
     */
    private AudioCacheService startCache() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private Intent cacheIntent(String action, String uri) {
        return new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri);
    }

    /** Starts the service that the code last asked Android to start, with the recorded intent. */
    private <T extends Service> ServiceController<T> startNext(Class<T> type) {
        // Takes the oldest recorded start request, and the class check fails the test if the code
        // started services in a different order than expected.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms sleep, so at least about 10 s. Each round idles the main
        // looper so that posted broadcasts get delivered. On failure the message lists every
        // broadcast seen.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(broadcasts.toString(), condition.getAsBoolean());
    }

    private void waitFor(String broadcast) throws InterruptedException {
        waitFor(() -> broadcasts.contains(broadcast));
    }

    @Test
    public void downloadIsSavedAndLoadedBack() throws Exception {
        String uri = host.url() + "/a.mp3";
        AudioCacheService service = startCache();
        // Naming the cache file makes the service start a loader; since no such file exists yet,
        // it answers FILE_NOT_FOUND.
        service.setCacheFile(FILE);
        startNext(AudioCacheLoader.class);
        waitFor("AudioCacheLoader.broadcast.FILE_NOT_FOUND");

        // The download request makes the service start FileDownloader, which startNext then runs
        // against the host.
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        startNext(FileDownloader.class);
        waitFor("AudioCache.broadcast.DOWNLOADED");
        File file = new File(service.getPath(uri));
        assertEquals(service.getCacheDirectory(), file.getParent());
        assertArrayEquals(DATA, Files.readAllBytes(file.toPath()));
        // Once the download ends, the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A change made while the save runs is saved by the next save of changes.
        Thread.sleep(2);
        // The record is put straight into the shared static map after the download and before the
        // saver from the download is run.
        AudioCacheService.getCacheMap(FILE).setState(host.url() + "/b.mp3", CacheState.QUEUED);
        startNext(AudioCacheSaver.class);
        waitFor("AudioCache.broadcast.SAVED");
        // ONLY_IF_CHANGED still yields a second SAVED, so the QUEUED record added above counts as
        // a change.
        service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
        startNext(AudioCacheSaver.class);
        // Counts SAVED broadcasts, because the first save already made a plain contains check
        // true.
        waitFor(() -> Collections.frequency(broadcasts, "AudioCache.broadcast.SAVED") == 2);

        // As after a restart of the app: the map comes from the file only.
        services.remove(0).destroy();
        // With the static entry cleared, the restarted service can only get its records from the
        // saved file.
        AudioCacheService.setCacheMap(FILE, null);
        AudioCacheService restarted = startCache();
        restarted.setCacheFile(FILE);
        startNext(AudioCacheLoader.class);
        waitFor("AudioCache.broadcast.LOADED");
        assertTrue(restarted.isDownloaded(uri));
        assertEquals(CacheState.DOWNLOADED, restarted.getItem(uri).state);
        assertEquals(file.getPath(), restarted.getPath(uri));
    }

    @Test
    public void cachedTrackIsNotDownloadedAgainAndIsDeleted() throws Exception {
        String uri = host.url() + "/a.mp3";
        AudioCacheService service = startCache();
        // The map is built by hand with a real file at the path createPath gives and the record
        // marked downloaded. It is put in the static table before setCacheFile so the service uses
        // it.
        AudioCacheMap map = new AudioCacheMap();
        String path = map.createPath(uri);
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), DATA);
        map.setPath(uri, path);
        map.setDownloaded(uri, true);
        AudioCacheService.setCacheMap(FILE, map);
        service.setCacheFile(FILE);

        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        // One idle is enough here because no downloader is started, so nothing runs on another
        // thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        // Nothing was started, so the service did not go to the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        // DELETE removes the file and clears the downloaded mark, and is answered with DELETED.
        service.onStartCommand(cacheIntent("DELETE", uri), 0, 2);
        waitFor("AudioCache.broadcast.DELETED");
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(uri));
    }

    @Test
    public void htmlAnswerEndsInError() throws Exception {
        // The host answers this URI with an HTML page. The test expects the download to end in
        // ERROR, with the record's state set to ERROR and no file left at its path.
        String uri = host.url() + "/page.html";
        AudioCacheService service = startCache();
        service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 1);
        startNext(FileDownloader.class);
        waitFor("AudioCache.broadcast.ERROR");
        assertEquals(CacheState.ERROR, service.getItem(uri).state);
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelEndsCancelledAndNextDownloadSucceeds() throws Exception {
        // 8 << 20 = 8,388,608 zero bytes, served by a second host so the download is still running
        // when it is cancelled.
        Files.write(folder.newFile("long.mp3").toPath(), new byte[8 << 20]);
        LocalAudioHost slowHost = new LocalAudioHost(folder.getRoot(), 0, 25);
        String longUri = slowHost.url() + "/long.mp3";
        String uri = host.url() + "/a.mp3";
        try {
            AudioCacheService service = startCache();
            service.onStartCommand(cacheIntent("DOWNLOAD", longUri), 0, 1);
            // The controller is kept so the later intents reach the same downloader instance and
            // its queue.
            ServiceController<FileDownloader> downloader = startNext(FileDownloader.class);
            waitFor("AudioCache.broadcast.DOWNLOADING");
            // The next download waits in the downloader's queue while the first is cancelled.
            service.onStartCommand(cacheIntent("DOWNLOAD", uri), 0, 2);
            // The second download request reaches the running downloader as start 2, behind the
            // long download.
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
            // The cancel goes out as another recorded start of the downloader, delivered next as
            // start 3.
            service.cancelDownload(longUri);
            downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 3);
            // As Android does, a service that stopped itself is destroyed with its queue.
            if (shadowOf(downloader.get()).isStoppedBySelf())
                downloader.destroy();
            waitFor("AudioCache.broadcast.DOWNLOADED");
            // The cancelled download ends CANCELLED with its partial file removed. The queued one
            // still ends DOWNLOADED with the full bytes.
            assertEquals(CacheState.CANCELLED, service.getItem(longUri).state);
            assertFalse(new File(service.getPath(longUri)).exists());
            assertEquals(CacheState.DOWNLOADED, service.getItem(uri).state);
            assertArrayEquals(DATA, Files.readAllBytes(new File(service.getPath(uri)).toPath()));

            // A cancel with no extras cancels whatever runs and is answered.
            broadcasts.clear();
            downloader.withIntent(new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)).startCommand(0, 4);
            waitFor("FileDownloader.broadcast.CANCELLED");
        } finally {
            slowHost.stop();
        }
    }

    @Test
    public void updaterMarksKeyDownloadedInMapFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // Two QUEUED records are saved under the file name the updater is given, so the updater
        // works on a file it did not write.
        map.setState("http://other/b.mp3", CacheState.QUEUED);
        map.setState("http://other/a.mp3", CacheState.QUEUED);
        map.save(app, "Audio361016_cache.dat", new CacheCancelFlag());
        // SET_DOWNLOADED names the map file, the key to mark and the path to record.
        Intent intent = new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "Audio361016_cache.dat")
                .putExtra(X + "extra.KEY", "http://other/a.mp3")
                .putExtra(X + "extra.PATH", "/cache/audio/1_a.mp3");
        Robolectric.buildService(AudioCacheUpdater.class, intent).create().startCommand(0, 1);
        waitFor("AudioCacheUpdater.broadcast.SAVED");

        // Reading the file back shows the updater's change. "a" is downloaded, with state
        // DOWNLOADED and a path whose name is 1_a.mp3, while "b" keeps QUEUED.
        AudioCacheMap saved = new AudioCacheMap();
        saved.load(app, "Audio361016_cache.dat", new CacheCancelFlag());
        assertTrue(saved.isDownloaded("http://other/a.mp3"));
        assertEquals(CacheState.DOWNLOADED, saved.getState("http://other/a.mp3"));
        assertEquals("1_a.mp3", new File(saved.getPath("http://other/a.mp3")).getName());
        assertEquals(CacheState.QUEUED, saved.getState("http://other/b.mp3"));

        // A request without its extras is answered with an error.
        Robolectric.buildService(AudioCacheUpdater.class, new Intent(X + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class))
                .create().startCommand(0, 1);
        waitFor("AudioCacheUpdater.broadcast.ERROR");
    }
}
