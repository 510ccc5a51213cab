/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage as a
 * local broadcast that carries the request intent's extras. onHandleIntent reads the URL and
 * destination from the intent, downloadFile holds a Wi-Fi lock while UrlDownloader.download writes
 * the file, and ProgressListener turns byte counts into PROGRESS broadcasts. A CANCEL intent is
 * acted on in onStartCommand, on the main thread, by setting the volatile cancelled flags that the
 * running download and onHandleIntent read. The worker thread then sends the final CANCELLED,
 * DOWNLOADED or ERROR broadcast.
 */
package com.mivorio.dev722938.app819171;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Relays UrlDownloader callbacks for one download; a new instance is made per download, so its
     * cancelled flag starts false, and the flag is volatile because the main thread sets it while
     * the worker reads it.
     */
    final class ProgressListener implements UrlDownloader.ProgressCallback {
        volatile boolean cancelled;
        private Intent intent;
        private String url;
        private long totalBytes;

        ProgressListener(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getBufferSize() {
            // Buffer is 5% of the total but at least 2 MiB: a 100 MiB file gives 5 MiB, a 10 MiB
            // file gives 2 MiB, and while totalBytes is still 0 it is 2 MiB.
            return Math.max((int) (totalBytes * .05), 2*1024*1024);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Returns true once cancelled, and no PROGRESS is broadcast after that.
            if (!cancelled) sendDownloadProgress(url, bytes, totalBytes, intent);
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            // Stays 0 until this is called, so earlier PROGRESS broadcasts report a total of 0.
            totalBytes = bytes;
        }
    }

    LocalBroadcastManager broadcastManager;
    /**
     * Describe the download now running; onStartCommand compares a CANCEL against them from the
     * main thread, hence volatile.
     */
    private volatile String url;
    private volatile long timestamp;
    /**
     * Set by CANCEL or onDestroy, reset at the start of each download, and read after downloadFile
     * returns to choose the final broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Listener of the latest download, kept so a cancel can reach it.
     */
    ProgressListener progress;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * If toPath is a directory the file name is guessed from the URL, otherwise toPath is the file
     * itself. Returns null when url or toPath is null or an IOException occurs; when the target
     * exists and overwrite is false nothing is fetched and the existing file is returned, so it is
     * still reported as downloaded.
     */
    private File downloadFile(String url, String toPath, String acceptHeader, Collection<String> skipMimeTypes, boolean overwrite, Intent intent) {
        File dest = null;
        if (url != null && toPath != null) {
            dest = new File(toPath);
            if (dest.isDirectory()) {
                String name = URLUtil.guessFileName(url, null, null);
                if (name == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                dest = new File(dest, name);
            }
            if (overwrite || !dest.exists()) {
                WifiManager wifiMan = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                @SuppressWarnings("deprecation") int wifiMode = WifiManager.WIFI_MODE_FULL;
                WifiManager.WifiLock wifiLock = wifiMan.createWifiLock(wifiMode, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees the lock
                        // fully.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String destPath = dest.getAbsolutePath();
                    sendDownloadStarted(url, destPath, intent);
                    // The listener gets a copy of the request intent, so every PROGRESS broadcast
                    // carries the request's extras.
                    progress = new ProgressListener(url, new Intent(intent));
                    UrlDownloader.download(url, dest, acceptHeader, skipMimeTypes, progress);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendError(url, e.getMessage(), intent);
                    // Null makes onHandleIntent skip DOWNLOADED after the ERROR broadcast.
                    dest = null;
                } finally {
                    // Runs on success, failure and cancel alike; isHeld covers an acquire that
                    // failed.
                    if (wifiLock != null && wifiLock.isHeld())
                        wifiLock.release();
                }
            }
        }
        return dest;
    }

    /**
     * Each send method copies the given intent's extras first and then sets its own keys, so the
     * sender's extras come back and same-named keys are overwritten by the service's values.
     */
    private void sendCancelled(String fromUrl, Intent originalIntent) {
        Intent res = new Intent();
        res.setAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.CANCELLED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) res.putExtras(originalIntent);
        res.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUrl);
        broadcastManager.sendBroadcast(res);
    }

    private void sendDownloadProgress(String fromUrl, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent res = new Intent();
        res.setAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.PROGRESS");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) res.putExtras(originalIntent);
        res.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUrl);
        res.putExtra("com.mivorio.dev722938.app819171.extra.PROGRESS_BYTES", progressBytes);
        res.putExtra("com.mivorio.dev722938.app819171.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(res);
    }

    private void sendDownloadStarted(String fromUrl, String toPath, Intent originalIntent) {
        Intent res = new Intent();
        res.setAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.DOWNLOADING");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) res.putExtras(originalIntent);
        res.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUrl);
        res.putExtra("com.mivorio.dev722938.app819171.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(res);
    }

    private void sendDownloaded(String fromUrl, String toPath, Intent originalIntent) {
        Intent res = new Intent();
        res.setAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.DOWNLOADED");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) res.putExtras(originalIntent);
        res.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUrl);
        res.putExtra("com.mivorio.dev722938.app819171.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(res);
    }

    private void sendError(String fromUrl, String errorMessage, Intent originalIntent) {
        Intent res = new Intent();
        res.setAction("com.mivorio.dev722938.app819171.FileDownloader.broadcast.ERROR");
        res.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) res.putExtras(originalIntent);
        res.putExtra("com.mivorio.dev722938.app819171.extra.FROM_URI", fromUrl);
        res.putExtra("com.mivorio.dev722938.app819171.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(res);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every send method uses broadcastManager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the running download cancelled so its listener returns true on the next progress
        // callback.
        cancelled = true;
        if (progress != null) progress.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev722938.app819171.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand.
            return;
        }
        // Each download starts uncancelled; a CANCEL only matches the download running then.
        cancelled = false;
        url = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI");
        // Defaults to 0, and a zero timestamp lets any CANCEL for the same URL match.
        timestamp = intent.getLongExtra("com.mivorio.dev722938.app819171.extra.TIMESTAMP", 0);
        final String toPath = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.ACCEPT_HEADER");
        final ArrayList<String> skipMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev722938.app819171.extra.UNACCEPTABLE_MIME_TYPES");
        // Defaults to true, so an existing file is replaced unless the request says otherwise.
        final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev722938.app819171.extra.OVERWRITE", true);
        // The ERROR broadcast may carry a null url here.
        if (url == null || toPath == null) {
            sendError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(url, toPath, acceptHeader, skipMimeTypes, overwrite, intent);
        // Checked before the file result, so a cancelled download reports CANCELLED even if the
        // file was written; a cancel from onStartCommand has already sent one CANCELLED, and this
        // one carries the request's extras.
        if (cancelled) {
            sendCancelled(url, intent);
        } else if (downloadedFile != null) {
            sendDownloaded(url, downloadedFile.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches a download that
        // is occupying the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "com.mivorio.dev722938.app819171.FileDownloader.action.CANCEL":
                        final String cUrl = intent.getStringExtra("com.mivorio.dev722938.app819171.extra.FROM_URI");
                        final long cTimestamp = intent.getLongExtra("com.mivorio.dev722938.app819171.extra.TIMESTAMP", 0);
                        // A cancel will only apply if URL and timestamp match (or no URL was supplied)
                        boolean timeOk = (cTimestamp == 0 || timestamp == 0 || cTimestamp >= timestamp);
                        // A null URL cancels whatever is running and an empty URL cancels nothing;
                        // otherwise the URL must match and timeOk hold. With a current timestamp
                        // of 500, a cancel stamped 400 is ignored, 500 or 600 matches, and 0 on
                        // either side matches.
                        if (cUrl == null || (cUrl.length() > 0 && cUrl.equals(url) && timeOk)) {
                            cancelled = true;
                            if (progress != null) progress.cancelled = true;
                            // This broadcast copies the CANCEL intent's extras, not the download
                            // request's, and names the running url.
                            sendCancelled(url, intent);
                        }
                        break;
                }
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent passes it over.
        return super.onStartCommand(intent, flags, startId);
    }
}
